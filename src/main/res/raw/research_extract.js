/* research_extract */ (function () { return JSON.stringify({}); })
