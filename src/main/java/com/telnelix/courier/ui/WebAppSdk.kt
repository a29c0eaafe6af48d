package com.telnelix.courier.ui

/**
 * Script that gives a mini app window.Telegram.WebApp, also reachable as window.Remte.WebApp.
 * Calls are sent to the native side through window.RemteBridge as JSON `{ t: type, d: data }`.
 * The native side answers by evaluating window.Telegram.WebView.receiveEvent(type, data).
 */
internal const val WEB_APP_SDK = """
(function () {
  if (window.Remte && window.Remte.WebApp) return;
  function post(type, data) {
    var bridge = window.RemteBridge;
    if (bridge && bridge.postMessage) bridge.postMessage(JSON.stringify({ t: type, d: data === undefined ? null : data }));
  }
  window.TelegramWebviewProxy = {
    postEvent: function (type, data) {
      var parsed = null;
      try { parsed = data ? JSON.parse(data) : null; } catch (e) {}
      post(type, parsed);
    }
  };
  var launch = new URLSearchParams((location.hash || '').replace(/^#/, ''));
  var initData = launch.get('tgWebAppData') || '';
  var unsafe = {};
  try {
    new URLSearchParams(initData).forEach(function (value, key) {
      unsafe[key] = (key === 'user' || key === 'chat' || key === 'receiver') ? JSON.parse(value) : value;
    });
  } catch (e) {}
  var theme = {};
  try { theme = JSON.parse(launch.get('tgWebAppThemeParams') || '{}'); } catch (e) {}

  var handlers = {};
  function on(event, fn) { (handlers[event] = handlers[event] || []).push(fn); }
  function off(event, fn) { handlers[event] = (handlers[event] || []).filter(function (f) { return f !== fn; }); }
  function emit(event, arg) {
    (handlers[event] || []).slice().forEach(function (fn) { try { fn.call(WebApp, arg); } catch (e) { console.error(e); } });
  }
  var popupCallback = null;

  var MainButton = {
    text: 'CONTINUE', color: theme.button_color, textColor: theme.button_text_color,
    isVisible: false, isActive: true, isProgressVisible: false,
    setText: function (text) { this.text = String(text); sync(); return this; },
    show: function () { this.isVisible = true; sync(); return this; },
    hide: function () { this.isVisible = false; sync(); return this; },
    enable: function () { this.isActive = true; sync(); return this; },
    disable: function () { this.isActive = false; sync(); return this; },
    showProgress: function () { this.isProgressVisible = true; sync(); return this; },
    hideProgress: function () { this.isProgressVisible = false; sync(); return this; },
    setParams: function (p) {
      if (p.text !== undefined) this.text = String(p.text);
      if (p.is_visible !== undefined) this.isVisible = !!p.is_visible;
      if (p.is_active !== undefined) this.isActive = !!p.is_active;
      sync();
      return this;
    },
    onClick: function (fn) { on('mainButtonClicked', fn); return this; },
    offClick: function (fn) { off('mainButtonClicked', fn); return this; }
  };
  function sync() {
    post('web_app_setup_main_button', {
      is_visible: MainButton.isVisible, is_active: MainButton.isActive, text: MainButton.text,
      color: MainButton.color, text_color: MainButton.textColor, is_progress_visible: MainButton.isProgressVisible
    });
  }
  var BackButton = {
    isVisible: false,
    show: function () { this.isVisible = true; post('web_app_setup_back_button', { is_visible: true }); return this; },
    hide: function () { this.isVisible = false; post('web_app_setup_back_button', { is_visible: false }); return this; },
    onClick: function (fn) { on('backButtonClicked', fn); return this; },
    offClick: function (fn) { off('backButtonClicked', fn); return this; }
  };
  function haptic(data) { post('web_app_trigger_haptic_feedback', data); }

  var WebApp = {
    initData: initData, initDataUnsafe: unsafe,
    version: launch.get('tgWebAppVersion') || '$WEB_APP_VERSION', platform: 'android', colorScheme: 'dark', themeParams: theme,
    isExpanded: true, viewportHeight: window.innerHeight, viewportStableHeight: window.innerHeight,
    headerColor: theme.bg_color, backgroundColor: theme.bg_color,
    MainButton: MainButton, BackButton: BackButton,
    HapticFeedback: {
      impactOccurred: function (style) { haptic({ type: 'impact', impact_style: style }); return this; },
      notificationOccurred: function (type) { haptic({ type: 'notification', notification_type: type }); return this; },
      selectionChanged: function () { haptic({ type: 'selection_change' }); return this; }
    },
    isVersionAtLeast: function (v) {
      var a = String(v).split('.').map(Number), b = WebApp.version.split('.').map(Number);
      for (var i = 0; i < Math.max(a.length, b.length); i++) {
        if ((b[i] || 0) !== (a[i] || 0)) return (b[i] || 0) > (a[i] || 0);
      }
      return true;
    },
    ready: function () { post('web_app_ready'); },
    expand: function () { post('web_app_expand'); },
    close: function () { post('web_app_close'); },
    sendData: function (data) { post('web_app_data_send', { data: String(data) }); },
    openLink: function (url) { post('web_app_open_link', { url: String(url) }); },
    openTelegramLink: function (url) { post('web_app_open_tg_link', { url: String(url) }); },
    switchInlineQuery: function (query) { post('web_app_switch_inline_query', { query: String(query || '') }); },
    showPopup: function (params, callback) {
      popupCallback = callback || null;
      post('web_app_open_popup', {
        title: params.title || '', message: String(params.message || ''),
        buttons: params.buttons || [{ id: '', type: 'close' }]
      });
    },
    showAlert: function (message, callback) {
      WebApp.showPopup({ message: message, buttons: [{ id: 'ok', type: 'ok' }] }, callback ? function () { callback(); } : null);
    },
    showConfirm: function (message, callback) {
      WebApp.showPopup({ message: message, buttons: [{ id: 'ok', type: 'ok' }, { id: 'cancel', type: 'cancel' }] },
        callback ? function (id) { callback(id === 'ok'); } : null);
    },
    onEvent: on, offEvent: off,
    setHeaderColor: function () {}, setBackgroundColor: function () {},
    enableClosingConfirmation: function () {}, disableClosingConfirmation: function () {}
  };

  window.Telegram = window.Telegram || {};
  window.Telegram.WebApp = WebApp;
  window.Telegram.WebView = {
    initParams: {},
    postEvent: function (type, callback, data) { post(type, data); },
    receiveEvent: function (type, data) {
      if (type === 'main_button_pressed') emit('mainButtonClicked');
      else if (type === 'back_button_pressed') emit('backButtonClicked');
      else if (type === 'popup_closed') {
        var cb = popupCallback;
        popupCallback = null;
        if (cb) cb(data && data.button_id);
        emit('popupClosed', data || {});
      } else if (type === 'theme_changed' && data && data.theme_params) {
        WebApp.themeParams = data.theme_params;
        emit('themeChanged');
      } else if (type === 'viewport_changed' && data) {
        WebApp.viewportHeight = data.height;
        WebApp.viewportStableHeight = data.height;
        emit('viewportChanged', { isStateStable: true });
      }
    }
  };
  window.Remte = {};
  Object.defineProperty(window.Remte, 'WebApp', { get: function () { return window.Telegram.WebApp; } });
})();
"""
