/* The autofill engine. It needs stickyBridge (lib_android.js, lib_dolphin.js or lib_ucweb.js), stickyRules (lib_generic.js or a domain script), the callbacks (lib_callback.js) and logo. stickyStart marks each login, registration and identity form with an id and an icon; a tap on the icon asks the app for a login (getValue), identity values (getValue; known "true", or "false" from a field it doesn't recognise, for one value) or a new password (getPwd), and the app answers through sticky_set_data or sticky_generate_password. A submitted login goes to saveData, a registration to saveRegistration. */
if (!window.stickyContainers) { window.stickyContainers = []; }
function stickyInputs(container) {
    var all = container.getElementsByTagName("input");
    var list = [];
    for (var i = 0; i < all.length; i++) { if (stickyRules.isVisible(all[i])) { list.push(all[i]); } }
    return list;
}
function findPasswordFields(container) {
    var inputs = stickyInputs(container);
    var list = [];
    for (var i = 0; i < inputs.length; i++) { if (stickyRules.isPassword(inputs[i])) { list.push(inputs[i]); } }
    return list;
}
function stickyLoginField(container) { return stickyRules.loginField(stickyInputs(container)); }
function stickyContainerId(container) {
    var id = container.getAttribute("data-sticky-id");
    if (!id) {
        id = "sticky_form_" + window.stickyContainers.length;
        container.setAttribute("data-sticky-id", id);
        window.stickyContainers.push(container);
    }
    return id;
}
function stickyFindContainer(id) {
    for (var i = 0; i < window.stickyContainers.length; i++) {
        if (window.stickyContainers[i].getAttribute("data-sticky-id") == id) { return window.stickyContainers[i]; }
    }
    return null;
}
function stickyAddIcon(input, action) {
    if (input.getAttribute("data-sticky-icon")) { return; }
    input.setAttribute("data-sticky-icon", "1");
    input.style.backgroundImage = "url(" + logo + ")";
    input.style.backgroundRepeat = "no-repeat";
    input.style.backgroundPosition = "right center";
    input.style.backgroundSize = "contain";
    input.addEventListener("click", function(e) {
        var r = input.getBoundingClientRect();
        if (e.clientX >= r.right - r.height) { action(); }
    }, false);
}
function stickySendLogin(container) {
    var pws = findPasswordFields(container);
    if (pws.length == 0 || !pws[0].value) { return; }
    var inputs = stickyInputs(container);
    var sent;
    if (stickyRules.isRegistration(container, pws)) {
        var reg = { registration: { password: pws[0].value, above: [], under: [] } };
        var pos = inputs.indexOf(pws[0]);
        for (var i = 0; i < inputs.length; i++) {
            if (stickyRules.isText(inputs[i]) && inputs[i].value) {
                (i < pos ? reg.registration.above : reg.registration.under).push({ name: inputs[i].value });
            }
        }
        sent = JSON.stringify(reg);
        if (container.stickySent == sent) { return; }
        container.stickySent = sent;
        stickyBridge.saveRegistration(sent, location.href);
    } else {
        var login = stickyLoginField(container);
        var name = login ? login.value : "";
        sent = name + "\n" + pws[0].value;
        if (container.stickySent == sent) { return; }
        container.stickySent = sent;
        stickyBridge.saveData(name, pws[0].value, location.href);
    }
}
function stickyWatchSubmit(container) {
    if (container.getAttribute("data-sticky-watch")) { return; }
    container.setAttribute("data-sticky-watch", "1");
    var send = function() { stickySendLogin(container); };
    if (container.tagName == "FORM") { container.addEventListener("submit", send, true); }
    var buttons = container.querySelectorAll("button, input[type=submit], input[type=image]");
    for (var i = 0; i < buttons.length; i++) { buttons[i].addEventListener("click", send, true); }
    var pws = findPasswordFields(container);
    for (var j = 0; j < pws.length; j++) {
        pws[j].addEventListener("keydown", function(e) { if (e.keyCode == 13) { send(); } }, true);
    }
}
function stickyStartLogin(container) {
    var id = stickyContainerId(container);
    var pws = findPasswordFields(container);
    if (stickyRules.isRegistration(container, pws)) {
        for (var i = 0; i < pws.length; i++) { stickyAddIcon(pws[i], function() { stickyBridge.getPwd(id); }); }
    } else {
        var ask = function() { stickyBridge.getValue("login", "true", id, ""); };
        var login = stickyLoginField(container);
        stickyAddIcon(pws[0], ask);
        if (login) { stickyAddIcon(login, ask); }
    }
    stickyWatchSubmit(container);
}
function stickyStartIdentity(container) {
    var inputs = stickyInputs(container);
    var fields = [];
    var others = [];
    var cc = false;
    var ba = false;
    for (var i = 0; i < inputs.length; i++) {
        var key = stickyRules.identityKey(inputs[i]);
        if (key) {
            fields.push(inputs[i]);
            if (key.indexOf("identity_CreditCard_") == 0) { cc = true; }
            if (key.indexOf("identity_BankAccount_") == 0) { ba = true; }
        } else if (stickyRules.isText(inputs[i]) && (inputs[i].name || inputs[i].id)) {
            others.push(inputs[i]);
            stickyBridge.send_unknown_input(JSON.stringify({ url: location.href, name: inputs[i].name, id: inputs[i].id }));
        }
    }
    if (fields.length < 2) { return; }
    var type = "identity" + (cc ? "_cc" : "") + (ba ? "_ba" : "");
    var id = stickyContainerId(container);
    for (var j = 0; j < fields.length; j++) {
        stickyAddIcon(fields[j], function() { stickyBridge.getValue(type, "true", id, ""); });
    }
    others.forEach(function(input) {
        stickyAddIcon(input, function() { container.stickyAsking = input; stickyBridge.getValue(type, "false", id, ""); });
    });
}
function stickyStart(type, id, autoSubmit) {
    var seen = [];
    var all = document.getElementsByTagName("input");
    for (var i = 0; i < all.length; i++) {
        if (!stickyRules.isPassword(all[i]) || !stickyRules.isVisible(all[i])) { continue; }
        var container = all[i].form || document.body;
        if (seen.indexOf(container) < 0) {
            seen.push(container);
            stickyStartLogin(container);
        }
    }
    for (var f = 0; f < document.forms.length; f++) {
        if (seen.indexOf(document.forms[f]) < 0 && findPasswordFields(document.forms[f]).length == 0) {
            stickyStartIdentity(document.forms[f]);
        }
    }
    stickyBridge.hasStarted();
}
