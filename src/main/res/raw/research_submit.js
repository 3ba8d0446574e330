/* research_submit */ (function () { return JSON.stringify({}); })
