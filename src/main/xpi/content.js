/* A page with a password field asks for its login; a login submitted there goes to the app. */
var pw = document.querySelector("input[type=password]");
var user = pw && pw.form && pw.form.querySelector("input[type=text], input[type=email], input:not([type])");
if (pw) {
  browser.runtime.sendMessage({ fetch: true, url: location.href });
  if (pw.form) pw.form.addEventListener("submit", function () {
    browser.runtime.sendMessage({ url: location.href, title: document.title, username: user ? user.value : "", password: pw.value });
  });
}
browser.runtime.onMessage.addListener(function (m) {
  if (user && m.username) user.value = m.username;
  if (pw && m.password) pw.value = m.password;
});
