/* The UC add-on: every call goes to the add-on's JavaScript extension (onInvoke) as a method name and a JSON array of its arguments, through the invoke function the host adds to the page. */
var stickyUcInvoke = function(method, args) { StickyInterfaceForUC.invoke(method, JSON.stringify(args)); };
var stickyBridge = {
    getValue: function(type, known, id, nextStepId) { stickyUcInvoke("getValue", [type, known, id, nextStepId]); },
    saveData: function(login, password, url) { stickyUcInvoke("saveData", [login, password, url]); },
    saveRegistration: function(json, url) { stickyUcInvoke("saveRegistration", [json, url]); },
    getPwd: function(id) { stickyUcInvoke("getPwd", [id]); },
    hasStarted: function() { stickyUcInvoke("hasStarted", []); },
    send_unknown_input: function(json) { },
    log: function(text) { stickyUcInvoke("log", [text]); }
};
