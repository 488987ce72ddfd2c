/* The page side of the app, injected into every page it shows: window.CalbeLio. */
(function () {
  if (window.CalbeLio) return;
  var listeners = [];
  window.CalbeLio = {
    lang: window.__CALBELIO_LANG__ || "en",
    kind: function () { return window.__CALBELIO_KIND || "content"; },
    // Records an event that controllers read from GET /events (ui.<type> or page.<type>).
    emit: function (type, data) {
      if (window.AndroidCalbeLio) window.AndroidCalbeLio.emit(String(type), JSON.stringify(data === undefined ? null : data));
    },
    // The device JSON of GET /info, or null where the page has no bridge.
    getInfo: function () {
      try { return window.AndroidCalbeLio ? JSON.parse(window.AndroidCalbeLio.getInfo()) : null; } catch (e) { return null; }
    },
    // fn receives each POST /message body.
    onMessage: function (fn) { listeners.push(fn); }
  };
  window.__calbelioReceive = function (message) {
    for (var i = 0; i < listeners.length; i++) {
      try { listeners[i](message); } catch (e) {}
    }
    window.dispatchEvent(new CustomEvent("calbelio:message", { detail: message }));
  };
})();
