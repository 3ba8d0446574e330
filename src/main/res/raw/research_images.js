/* research_images */ (function () { return JSON.stringify({}); })
