/* research_upload */ (function () { return JSON.stringify({}); })
