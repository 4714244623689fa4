/* The Dolphin add-on: every call goes through invoke(method, JSON array of its arguments) on the object the add-on adds to the page. */
var stickyDolphinInvoke = function(method, args) { StickyInterfaceForDolphin.invoke(method, JSON.stringify(args)); };
var stickyBridge = {
    getValue: function(type, known, id, nextStepId) { stickyDolphinInvoke("getValue", [type, known, id, nextStepId]); },
    saveData: function(login, password, url) { stickyDolphinInvoke("saveData", [login, password, url]); },
    saveRegistration: function(json, url) { stickyDolphinInvoke("saveRegistration", [json, url]); },
    getPwd: function(id) { stickyDolphinInvoke("getPwd", [id]); },
    hasStarted: function() { stickyDolphinInvoke("hasStarted", []); },
    send_unknown_input: function(json) { },
    log: function(text) { stickyDolphinInvoke("log", [text]); }
};
