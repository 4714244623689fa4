/* The app's side is WSServer at ws://127.0.0.1:10011: each message is {type, appkey, msgID, version, params};
   the stickyID sent with a request is the tab to answer, and comes back with the reply. */
var appkey = "firefox-" + Math.random().toString(36).slice(2), msgID = 0, ws = null, pending = null;

function send(type, params) {
  if (ws && ws.readyState === WebSocket.OPEN)
    ws.send(JSON.stringify({ type: type, appkey: appkey, msgID: String(++msgID), version: "1", params: params }));
  return String(msgID);
}

/* A fetch, store or generate is kept until answered: the app answers "locked" to it while the vault is locked. */
function request(type, params) { pending = { type: type, params: params, msgID: send(type, params) }; }

function connect() {
  ws = new WebSocket("ws://127.0.0.1:10011");
  ws.onopen = function () { send("RegisterApplication", {}); };
  ws.onclose = function () { ws = null; setTimeout(connect, 5000); };
  ws.onmessage = function (e) {
    var m = JSON.parse(e.data), p = m.params || {};
    if (m.type !== "UserSessionInfo") {
      pending = null;
      browser.tabs.sendMessage(Number(p.stickyID), { username: p.username, password: p.password });
    } else if (pending && m.msgID === pending.msgID) {
      // locked: the app shows its lock screen, then answers session:true and the request is sent again
      if (p.session) send(pending.type, pending.params), pending = null; else pending.msgID = send("OpenApplication", {});
    }
  };
}

browser.runtime.onMessage.addListener(function (m, sender) {
  var tab = String(sender.tab.id);
  if (m.fetch) request("FetchCredentials", { url: m.url, stickyID: tab });
  else request("StoreSiteCredentials", { url: m.url, title: m.title, username: m.username, password: m.password });
});
browser.browserAction.onClicked.addListener(function (tab) { request("GeneratePassword", { stickyID: String(tab.id) }); });
connect();
