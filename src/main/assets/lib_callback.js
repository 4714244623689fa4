/* What the app calls in the page: sticky_set_data fills a form it was asked for, or the field that asked for one value (and submits it when autosubmit is "true"), sticky_generate_password puts a generated password into a form's password fields. */
function stickySetValue(input, value) {
    input.value = value;
    var names = ["input", "change"];
    for (var i = 0; i < names.length; i++) {
        var e = document.createEvent("HTMLEvents");
        e.initEvent(names[i], true, true);
        input.dispatchEvent(e);
    }
}
function sticky_set_data(json) {
    var info = JSON.parse(json).info;
    var container = stickyFindContainer(info.id);
    if (!container) { return; }
    var v = info.values;
    if (v.password !== undefined) {
        var pws = findPasswordFields(container);
        var login = stickyLoginField(container);
        if (login && v.login !== undefined) { stickySetValue(login, v.login); }
        if (pws.length > 0) { stickySetValue(pws[0], v.password); }
    } else if (v.unknown !== undefined) {
        if (container.stickyAsking) { stickySetValue(container.stickyAsking, v.unknown); }
    } else {
        var inputs = stickyInputs(container);
        for (var i = 0; i < inputs.length; i++) {
            var key = stickyRules.identityKey(inputs[i]);
            if (key && v[key] !== undefined && v[key] !== null && v[key] !== "") { stickySetValue(inputs[i], v[key]); }
        }
    }
    if (info.autosubmit == "true") { stickyRules.submit(container); }
}
function sticky_generate_password(json) {
    var g = JSON.parse(json).generate;
    var container = stickyFindContainer(g.id);
    if (!container) { return; }
    var pws = findPasswordFields(container);
    for (var i = 0; i < pws.length; i++) { stickySetValue(pws[i], g.password); }
}
