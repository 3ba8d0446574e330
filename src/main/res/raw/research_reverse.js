/* research_reverse */ (function () { return JSON.stringify({}); })
