/*
 * Runs a bot's web page inside one WebView and turns the page's bridge messages into Compose state
 * and app callbacks. The composable creates the WebView and passes it to setup, which turns on
 * JavaScript, installs a message channel checked against the page's origin, and injects
 * BRIDGE_SCRIPT; it then loads the page from launchUrl, with the init data and theme in the URL
 * fragment. Messages from the page are JSON envelopes with a type in "t" and data in "d". The
 * handler uses them to update the main button, back button and popup state, or to call the
 * screen's callbacks. Replies go back through deliver, which calls
 * window.Telegram.WebView.receiveEvent in the page; the back key, the top-bar button, the main
 * button and the popup dialog all answer this way.
 */
package com.telnelix.courier.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.net.toUri
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.telnelix.courier.R
import java.net.URLEncoder
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Hosts a bot's Mini App in a [WebView] at the bot's origin and bridges a Telegram-shaped
 * `window.Telegram.WebApp` in the page to the app's callbacks.
 */
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
@Composable
fun WebAppScreen(
    ui: WebAppUi,
    onClose: () -> Unit,
    onSendData: (String) -> Unit,
    onSwitchInline: (String) -> Unit,
    onOpenLink: (String) -> Unit,
) {
    val context = LocalContext.current
    val app = ui.app
    // The origin is the scheme, host and any explicit port of the app URL, and every incoming
    // message and every navigation is compared against it.
    val origin = remember(app.url) { originOf(app.url.toUri()) }

    // Each web_app_setup_main_button message replaces the whole MainButtonState, so a missing
    // field resets to its default rather than keeping its old value. For example, a message with
    // only text "Pay" gives visible false, active true, progress false.
    var mainButton by remember { mutableStateOf(MainButtonState()) }
    // When this is true, the back key and the top-left button send back_button_pressed to the page
    // instead of closing the screen.
    var backShown by remember { mutableStateOf(false) }
    // A non-null popup shows the dialog below; both ways of closing it clear this before telling
    // the page.
    var popup by remember { mutableStateOf<Popup?>(null) }

    // Only one WebView exists for the composable's lifetime. The effect's onDispose destroys it,
    // so nothing may use it after the screen leaves composition.
    val webView = remember { WebView(context) }

    // Read them fresh on every event: the bridge is registered once, so lambdas captured
    // on the first composition would go stale.
    val close = rememberUpdatedState(onClose)
    val sendData = rememberUpdatedState(onSendData)
    val switchInline = rememberUpdatedState(onSwitchInline)
    val openLink = rememberUpdatedState(onOpenLink)

    // The key is the remembered WebView, so setup and the first load run once per WebView and do
    // not run again on recomposition.
    DisposableEffect(webView) {
        // The envelope is parsed step by step. Bad JSON, a top level that is not an object, or a
        // missing or non-primitive "t" drops the message. A "d" that is not an object reads as
        // null, so every case below sees its fields as absent. Unknown types fall through the when
        // without effect, and ready and expand are accepted but do nothing.
        setup(
            webView = webView,
            origin = origin,
            onMessage = { raw ->
                val envelope = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()
                val type = envelope?.get("t")?.primitiveOrNull?.contentOrNull
                if (envelope == null || type == null) return@setup
                val data = envelope["d"]?.let { runCatching { it.jsonObject }.getOrNull() }
                when (type) {
                    "web_app_ready" -> Unit
                    "web_app_expand" -> Unit

                    "web_app_close" -> close.value()

                    "web_app_data_send" -> {
                        // contentOrNull gives the text of any primitive, so {"data":5} sends "5",
                        // while a null or missing data field sends nothing.
                        val payload = data?.get("data")?.primitiveOrNull?.contentOrNull
                        if (payload != null) sendData.value(payload)
                    }

                    "web_app_switch_inline_query" ->
                        switchInline.value(data?.get("query")?.primitiveOrNull?.contentOrNull ?: "")

                    "web_app_open_link", "web_app_open_tg_link" -> {
                        val url = data?.get("url")?.primitiveOrNull?.contentOrNull
                        if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                            openLink.value(url)
                        }
                    }

                    "web_app_setup_main_button" -> mainButton = MainButtonState(
                        visible = data?.get("is_visible")?.primitiveOrNull?.booleanOrNull == true,
                        active = data?.get("is_active")?.primitiveOrNull?.booleanOrNull != false,
                        text = data?.get("text")?.primitiveOrNull?.contentOrNull ?: "",
                        progress = data?.get("is_progress_visible")?.primitiveOrNull?.booleanOrNull == true,
                    )

                    "web_app_setup_back_button" ->
                        backShown = data?.get("is_visible")?.primitiveOrNull?.booleanOrNull == true

                    "web_app_open_popup" -> popup = popupOf(data, context.getString(R.string.cancel), context.getString(R.string.webapp_close))

                    "web_app_trigger_haptic_feedback" -> {
                        // Every haptic request produces the same CLOCK_TICK, whatever impact or
                        // notification type the page asked for.
                        webView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }

                    "web_app_request_theme" ->
                        deliver(webView, "theme_changed", buildJsonObject {
                            // The theme comes from the same THEME_JSON that launchUrl puts in the
                            // fragment, so a theme request returns the values the page started
                            // with.
                            put("theme_params", Json.parseToJsonElement(THEME_JSON))
                        })

                    "web_app_request_viewport" ->
                        deliver(webView, "viewport_changed", buildJsonObject {
                            // The height is the WebView's pixel height divided by screen density,
                            // which gives dp. For example, 1800 px at density 3.0 reports 600.
                            // Before layout the height is 0, so this reports 0.
                            put("height", (webView.height / webView.resources.displayMetrics.density).toInt())
                            // The viewport is always reported as expanded and stable; the script
                            // copies the height into both viewportHeight and viewportStableHeight.
                            put("is_expanded", true)
                            put("is_state_stable", true)
                        })
                }
            },
            onOpenLink = { openLink.value(it) },
        )
        // launchUrl replaces any existing fragment in the app URL with the init data, version,
        // platform and theme, which the injected script reads back from location.hash.
        webView.loadUrl(launchUrl(app.url, app.initData))

        // Loading is stopped before destroy so that no pending load runs against a destroyed
        // WebView.
        onDispose {
            webView.stopLoading()
            webView.destroy()
        }
    }

    BackHandler {
        // This follows the same rule as the top-bar button: if the page has shown its back button,
        // the press goes to the page and the screen stays open; otherwise the screen closes.
        if (backShown) deliver(webView, "back_button_pressed", null) else close.value()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Page)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // Top bar: back or close, the bot's name, reload.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = {
                if (backShown) deliver(webView, "back_button_pressed", null) else close.value()
            }) {
                // The icon and its accessibility label switch together with backShown, so the
                // label always matches the action the button will take.
                Icon(
                    if (backShown) Icons.AutoMirrored.Filled.ArrowBack else Icons.Default.Close,
                    contentDescription =
                        stringResource(if (backShown) R.string.back else R.string.webapp_close),
                    tint = Ink,
                )
            }
            Spacer(Modifier.width(4.dp))
            // Weight 1 gives the bot's name and username all the width left over, so the reload
            // button stays at the end and a long name is cut short with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    app.bot.name,
                    color = Ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text("@${app.bot.username}", color = Muted, fontSize = 12.sp, maxLines = 1)
            }
            // A reload gets the bridge again, either from the document-start script or from the
            // onPageStarted fallback in setup.
            IconButton(onClick = { webView.reload() }) {
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = stringResource(R.string.webapp_reload),
                    tint = Ink,
                )
            }
        }
        HorizontalDivider(color = Line)

        // The factory returns the remembered WebView rather than building a new one, so the view
        // on screen is the one setup configured and onDispose destroys.
        AndroidView(
            factory = { webView },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )

        // The bar appears only after the page reports is_visible true. While progress is shown the
        // bar reads "…" and ignores taps, and an inactive button is drawn in Muted and cannot be
        // clicked.
        if (mainButton.visible) {
            HorizontalDivider(color = Line)
            Text(
                text = if (mainButton.progress) "…" else mainButton.text,
                color = if (mainButton.active) Yellow else Muted,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = mainButton.active && !mainButton.progress,
                        onClick = { deliver(webView, "main_button_pressed", null) },
                    )
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            )
        }
    }

    // Dismissing the dialog from outside or with back sends popup_closed with an empty object, so
    // the page's callback gets an undefined button_id. Tapping a button sends that button's id
    // instead.
    popup?.let { shown ->
        Dialog(
            onDismissRequest = {
                popup = null
                deliver(webView, "popup_closed", buildJsonObject { })
            },
        ) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Field)
                    .padding(20.dp),
            ) {
                // A null or blank title is left out, so the message sits at the top of the dialog.
                shown.title?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(shown.message, color = Ink, fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp))
                Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End) {
                    // Each pair is an id and a label from popupOf, which guarantees at least one
                    // button, so the dialog can always be closed from inside it.
                    shown.buttons.forEach { (id, label) ->
                        Text(
                            label,
                            color = Yellow,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .clickable {
                                    // The popup is cleared before popup_closed is delivered, so
                                    // the dialog is gone by the time the page's callback runs.
                                    popup = null
                                    deliver(webView, "popup_closed", buildJsonObject { put("button_id", id) })
                                }
                                .padding(12.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One name serves the message listener, the JavaScript interface fallback and BRIDGE_SCRIPT's
 * window.$BRIDGE lookup, so all three must use the same value.
 */
private const val BRIDGE = "RemteBridge"

/**
 * Delivers an event to the page through `window.Telegram.WebView.receiveEvent`.
 */
private fun deliver(webView: WebView, type: String, data: JsonObject?) {
    // Null data becomes the JavaScript literal null. The type is JSON-encoded, so any quotes in it
    // are escaped, and the && chain makes the call do nothing on a page that has no receiveEvent.
    val payload = data?.toString() ?: "null"
    webView.evaluateJavascript(
        "window.Telegram&&window.Telegram.WebView&&window.Telegram.WebView.receiveEvent(" +
            Json.encodeToString(String.serializer(), type) + "," + payload + ")",
        null,
    )
}

/**
 * Returns null, so no dialog appears, when data or a primitive "message" is missing. Only the
 * first three button entries are read, and a missing id becomes "". For example,
 * [{"id":"a","type":"ok"},"x",{"id":"b","text":"Go"}] gives ("a","OK") and ("b","Go").
 */
private fun popupOf(data: JsonObject?, cancel: String, close: String): Popup? {
    data ?: return null
    val message = data["message"]?.primitiveOrNull?.contentOrNull ?: return null
    // jsonArray throws when "buttons" is not an array; runCatching turns that into null, which
    // falls through to the single default close button with id "".
    val buttons = runCatching { data["buttons"]?.jsonArray }.getOrNull()
        ?.take(3)
        // An entry that isn't an object is skipped.
        ?.mapNotNull {
            val button = it as? JsonObject ?: return@mapNotNull null
            val id = button["id"]?.primitiveOrNull?.contentOrNull ?: ""
            // A known type gets a fixed or localized label and ignores "text"; any other type uses
            // its "text", or "" if there is none.
            val label = when (button["type"]?.primitiveOrNull?.contentOrNull) {
                "ok" -> "OK"
                "cancel" -> cancel
                "close" -> close
                else -> button["text"]?.primitiveOrNull?.contentOrNull ?: ""
            }
            id to label
        }
        ?.takeIf { it.isNotEmpty() }
        ?: listOf("" to close)
    // The title is passed as it is, null or blank, and the dialog decides whether to show it.
    return Popup(
        title = data["title"]?.primitiveOrNull?.contentOrNull,
        message = message,
        buttons = buttons,
    )
}

/** The page's fields are read as plain values; an object or array where one is expected reads as absent. */
private val JsonElement.primitiveOrNull: JsonPrimitive? get() = this as? JsonPrimitive

private fun originOf(uri: Uri): String {
    val port = if (uri.port == -1) "" else ":${uri.port}"
    return "${uri.scheme}://${uri.host}$port"
}

@SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
private fun setup(
    webView: WebView,
    origin: String,
    onMessage: (String) -> Unit,
    onOpenLink: (String) -> Unit,
) {
    // The WebView's background matches the screen's Page color, so the area looks the same before
    // the page paints.
    webView.setBackgroundColor(Page.toArgb())
    webView.settings.apply {
        // JavaScript is required for the bridge and DOM storage is available to the page; file and
        // content access are off, and mixed HTTP content is never loaded.
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = false
        allowContentAccess = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    // This single-entry set limits both where the listener object is exposed and where the
    // document-start script runs, so both follow the app URL's origin.
    val allowed = setOf(origin)

    // The page is bot-supplied HTML: every message is checked against the bot's origin, and
    // navigation off that origin is handed out in shouldOverrideUrlLoading.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        // The allowed set controls which pages see the bridge object, and the callback also drops
        // messages from subframes and from any other origin.
        WebViewCompat.addWebMessageListener(webView, BRIDGE, allowed) { _, message, sourceOrigin, isMainFrame, _ ->
            // Only the main frame of the bot's origin may talk to the app.
            if (!isMainFrame || originOf(sourceOrigin) != origin) return@addWebMessageListener
            // A message with no string data is skipped; a string one is passed on to the envelope
            // parser.
            message.data?.let(onMessage)
        }
    } else {
        // This path has no origin list at registration time, so each message is checked against
        // the WebView's current top-level URL instead.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(raw: String) {
                // Check the page's origin on the UI thread, where the WebView may be read.
                webView.post {
                    // A null URL or a different origin drops the message.
                    if (webView.url?.let { originOf(it.toUri()) } == origin) onMessage(raw)
                }
            }
        }, BRIDGE)
    }

    // When document-start scripts are supported, the bridge exists before the page's own scripts
    // run, and onPageStarted skips its injection.
    val early = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    if (early) WebViewCompat.addDocumentStartJavaScript(webView, BRIDGE_SCRIPT, allowed)

    webView.webViewClient = object : WebViewClient() {
        // Returning false keeps the navigation inside the WebView; returning true cancels it after
        // passing the URL to onOpenLink.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Stay inside the WebView only on the bot's own origin; any other navigation is
            // handed to onOpenLink.
            if (originOf(request.url) == origin) return false
            onOpenLink(request.url.toString())
            return true
        }

        // Fallback for a WebView that cannot run document-start scripts.
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // There is nothing to inject when the document-start script already ran or the URL is
            // unknown.
            if (early || url == null) return
            if (originOf(url.toUri()) != origin) return
            // The script returns at once if window.Remte.WebApp already exists, so injecting it
            // twice into one document has no effect.
            view.evaluateJavascript(BRIDGE_SCRIPT, null)
        }
    }
    // A default WebChromeClient is set on the WebView.
    webView.webChromeClient = WebChromeClient()
}

/**
 * Each value is form-encoded and then any '+' is changed to %20. A literal plus was already
 * encoded as %2B, so only spaces change: "a b+c" becomes "a%20b%2Bc".
 */
private fun launchUrl(url: String, initData: String): String {
    fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    val fragment =
        "tgWebAppData=${enc(initData)}" +
            "&tgWebAppVersion=$WEB_APP_VERSION" +
            "&tgWebAppPlatform=android" +
            "&tgWebAppThemeParams=${enc(THEME_JSON)}"
    // Any existing fragment is cut off first, so a URL ending in "#x" loses "#x" and carries only
    // the launch parameters.
    return "${url.substringBefore('#')}#$fragment"
}

// The Web App API version reported to the page.
const val WEB_APP_VERSION = "7.10"

// Theme parameters handed to the page.
const val THEME_JSON = """{"bg_color":"#111113","secondary_bg_color":"#1a1a1d","section_bg_color":"#1a1a1d","header_bg_color":"#111113","text_color":"#f2f2f3","hint_color":"#9a9aa2","subtitle_text_color":"#9a9aa2","section_header_text_color":"#9a9aa2","link_color":"#ffc627","accent_text_color":"#ffc627","button_color":"#ffc627","button_text_color":"#121212","destructive_text_color":"#ff5a4e"}"""

/**
 * A Telegram-shaped `window.Telegram.WebApp`, over the bridge above.
 */
private val BRIDGE_SCRIPT = """
(function () {
  if (window.Remte && window.Remte.WebApp) return;
  function post(type, data) {
    var bridge = window.$BRIDGE;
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
