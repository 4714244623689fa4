/* The app's own browser: the page reaches the vault through the StickyInterface object the tab adds. Semicolons everywhere and block comments only: the script is sent as one javascript: line. */
var stickyBridge = {
    getValue: function(type, known, id, nextStepId) { StickyInterface.getValue(type, known, id, nextStepId); },
    saveData: function(login, password, url) { StickyInterface.saveData(login, password, url); },
    saveRegistration: function(json, url) { StickyInterface.saveRegistration(json, url); },
    getPwd: function(id) { StickyInterface.getPwd(id); },
    hasStarted: function() { StickyInterface.hasStarted(); },
    send_unknown_input: function(json) { StickyInterface.send_unknown_input(json); },
    log: function(text) { StickyInterface.log(text); }
};
