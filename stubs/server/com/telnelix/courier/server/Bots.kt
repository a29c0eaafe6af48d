// Stand-in: the bots of the Courier server stand-in (see Main.kt for their rules): BotFather, the
// bots made with it, their keyboards, buttons, inline queries and web apps.
package com.telnelix.courier.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal fun CourierServer.makeBot(username: String, name: String, owner: Account?, verified: Boolean = false): Account {
    val bot = Account(nextId("b"), username, name, bot = true, verified = verified, owner = owner)
    bot.botToken = "${bot.id}:${secret()}"
    accounts[bot.id] = bot
    return bot
}

internal fun CourierServer.seedBots() {
    makeBot("botfather", "BotFather", null, verified = true)
    makeBot("echobot", "Echo Bot", null)
}

private fun Account.isFather() = bot && username == "botfather"

/** A bot by its id or username (with or without "@"). */
internal fun CourierServer.botBy(key: String): Account =
    accounts.values.firstOrNull { it.bot && (it.id == key || it.username.equals(key.removePrefix("@"), true)) }
        ?: throw Fail(404, "BOT_NOT_FOUND", "No such bot")

private fun CourierServer.webAppUrl(bot: Account) = "$baseUrl/webapp/${bot.username}"

private val BOT_COMMANDS = listOf("start" to "Say hello", "help" to "What I do", "hide" to "Hide my keyboard")
private val FATHER_COMMANDS = listOf(
    "newbot" to "Make a new bot", "mybots" to "List your bots", "cancel" to "Stop the current step", "help" to "What I do",
)

private fun commandsJson(bot: Account) =
    (if (bot.isFather()) FATHER_COMMANDS else BOT_COMMANDS).map { obj("command" to it.first, "description" to it.second) }

private fun CourierServer.profileJson(bot: Account) = if (bot.isFather()) {
    obj(
        "id" to bot.id, "username" to bot.username, "name" to bot.displayName,
        "description" to "I make bots. Send /newbot to make yours.", "about" to "The bot that makes bots",
        "commands" to commandsJson(bot), "photoId" to "photo-${bot.id}", "verified" to true,
    )
} else {
    obj(
        "id" to bot.id, "username" to bot.username, "name" to bot.displayName,
        "description" to "I send back what you write. Try /start.",
        "about" to (bot.owner?.let { "An echo bot by @${it.username}" } ?: "An echo bot"),
        "commands" to commandsJson(bot), "photoId" to "photo-${bot.id}", "verified" to bot.verified,
        "menuButton" to obj("text" to "App", "url" to webAppUrl(bot)),
        "inlinePlaceholder" to "Type to echo…",
    )
}

/** A bot's photo: a square of a colour taken from its id. */
private fun photo(bot: Account): ByteArray {
    val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color(Color.HSBtoRGB((bot.id.hashCode() and 0xff) / 255f, 0.55f, 0.85f))
    g.fillRect(0, 0, 96, 96)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

internal fun CourierServer.botRoutes(c: CourierServer.Call): Any? {
    val me = c.me
    return when {
        c.on("GET", "bots/profile/*") -> profileJson(botBy(c[0]))
        c.on("POST", "bots/start") -> roomJson(botRoom(me, botBy(c.body.need("username"))), me)
        c.on("GET", "bots/*/photo") -> bytes(photo(botBy(c[0])), "image/png")
        c.on("GET", "bots") -> accounts.values.filter { it.owner === me }.map {
            obj("id" to it.id, "username" to it.username, "name" to it.displayName, "about" to "An echo bot by @${me.username}", "commands" to commandsJson(it))
        }
        c.on("POST", "rooms/*/messages/*/callback") -> press(c)
        c.on("POST", "inline/query") -> inlineQuery(c)
        c.on("POST", "rooms/*/inline") -> msgJson(inlineResult(c), me)
        c.on("POST", "bots/webapp/open") -> openWebApp(c)
        c.on("POST", "bots/webapp/data") -> msgJson(webAppData(c), me)
        else -> null
    }
}

internal fun CourierServer.webAppPage(username: String) = botBy(username).let { bot ->
    html(
        bot.displayName,
        "<h1>${bot.displayName}</h1><p id=\"who\"></p><input id=\"t\" value=\"Hello from the web app\">" +
            "<button onclick=\"Telegram.WebApp.sendData(document.getElementById('t').value)\">Send to the bot</button>" +
            "<button onclick=\"Telegram.WebApp.close()\">Close</button><script>var w=window.Telegram&&Telegram.WebApp;" +
            "if(w){w.ready();document.getElementById('who').textContent='Hello, '+((w.initDataUnsafe.user||{}).first_name||'guest')+'!';}</script>",
    )
}

// ── what bots do with what they are sent ──────────────────────────────────────

/** The room's bots read a person's message and answer it: in their own chat always, elsewhere only commands. */
internal fun CourierServer.botsSee(m: Msg) {
    for (bot in m.room.people().filter { it.bot }) {
        val command = m.text?.takeIf { it.startsWith("/") }
        if (m.room.kind != "BOT" && command == null) continue
        markRead(m.room, bot)
        if (bot.isFather()) father(bot, m) else answer(bot, m)
    }
}

private fun CourierServer.reply(bot: Account, r: Room, text: String, extras: JsonObject? = null) =
    post(r, "BOT", bot.id, bot.displayName, "TEXT") { this.text = text; this.extras = extras }

private fun button(text: String, vararg more: Pair<String, String>) = obj("text" to text, *more)

private fun CourierServer.answer(bot: Account, m: Msg) {
    val r = m.room
    val sender = accounts[m.senderId]!!
    val text = m.text?.trim().orEmpty()
    val command = text.substringBefore(' ').substringBefore('@').takeIf { text.startsWith("/") }
    when {
        m.extras?.s("webAppData") != null -> reply(bot, r, "The web app sent: ${m.extras!!.s("webAppData")}")
        m.kind == "LOCATION" -> reply(bot, r, "You are at ${m.lat}, ${m.lng}.")
        m.kind == "IMAGE" || m.kind == "VOICE" -> reply(
            bot, r, "Got your ${if (m.kind == "IMAGE") "photo" else "voice message"} (${media[m.mediaId]?.bytes?.size ?: 0} bytes).",
        )
        command == "/start" -> {
            val parameter = text.substringAfter(' ', "").trim()
            val hello = "Hello, ${sender.displayName}! I'm ${bot.displayName}.\nI send back what you write. " +
                "Try the buttons, or type @${bot.username} and a few words in any chat." +
                if (parameter.isNotEmpty()) "\nYou came with “$parameter”." else ""
            val app = webAppUrl(bot)
            reply(bot, r, hello, obj(
                "entities" to listOf(obj("type" to "bold", "offset" to hello.indexOf(bot.displayName), "length" to bot.displayName.length)),
                "buttons" to listOf(
                    listOf(button("Press me", "data" to "press"), button("Alert me", "data" to "alert")),
                    listOf(button("Open app", "webApp" to app), button("Ask inline", "switchInline" to "hello")),
                    listOf(button("For developers", "url" to "$baseUrl/developers")),
                ),
                "keyboard" to obj(
                    "rows" to listOf(
                        listOf(button("Hello"), obj("text" to "Send my location", "location" to true)),
                        listOf(button("Open app", "webApp" to app)),
                    ),
                    "oneTime" to false, "placeholder" to "Write to ${bot.displayName}",
                ),
            ))
        }
        command == "/help" -> reply(bot, r, "I send back what you write.\n" + BOT_COMMANDS.joinToString("\n") { "/${it.first} - ${it.second}" })
        command == "/hide" -> reply(bot, r, "Keyboard hidden. /start brings it back.", obj("removeKeyboard" to true))
        command != null -> reply(bot, r, "I don't know $command. Try /help.")
        m.kind == "TEXT" && text.isNotEmpty() -> reply(bot, r, m.text!!)
    }
}

/** BotFather: /newbot, then a name, then a username ending in "bot" makes a bot owned by the sender. */
private fun CourierServer.father(bot: Account, m: Msg) {
    val r = m.room
    val me = accounts[m.senderId]!!
    val text = m.text?.trim() ?: return
    val step = dialogues[me.id]
    when {
        text == "/start" || text == "/help" -> reply(bot, r, "I can help you make and manage Courier bots.\n\n" +
            FATHER_COMMANDS.joinToString("\n") { "/${it.first} - ${it.second}" })
        text == "/cancel" -> reply(bot, r, if (dialogues.remove(me.id) != null) "Cancelled." else "There is nothing to cancel.")
        text == "/newbot" -> {
            dialogues[me.id] = "name"
            reply(bot, r, "Alright, a new bot. How are we going to call it? Please choose a name for your bot.")
        }
        text == "/mybots" -> accounts.values.filter { it.owner === me }.let { mine ->
            reply(bot, r, if (mine.isEmpty()) "You have no bots yet. Send /newbot to make one."
                else "Your bots:\n" + mine.joinToString("\n") { "@${it.username} - ${it.displayName}" })
        }
        text.startsWith("/") -> reply(bot, r, "Unrecognized command. Say /help.")
        step == "name" && text.length > 64 -> reply(bot, r, "Sorry, that name is too long. At most 64 characters, please.")
        step == "name" -> {
            dialogues[me.id] = "username:$text"
            reply(bot, r, "Good. Now let's choose a username for your bot. It must end in `bot`, like tetris_bot or TetrisBot.")
        }
        step != null && step.startsWith("username:") -> {
            val username = text.removePrefix("@")
            when {
                !Regex("[A-Za-z][A-Za-z0-9_]{2,31}").matches(username) || !username.endsWith("bot", true) -> reply(bot, r,
                    "Sorry, a username is 3 to 32 letters, digits or underscores, starts with a letter and ends in `bot`. Try again.")
                accounts.values.any { it.username.equals(username, true) } ->
                    reply(bot, r, "Sorry, this username is already taken. Try another one.")
                else -> {
                    dialogues.remove(me.id)
                    val made = makeBot(username, step.removePrefix("username:"), me)
                    val done = "Done! Your new bot is @${made.username}; it is in your bots now. Its token:\n"
                    reply(bot, r, done + made.botToken + "\nKeep it secret.", obj(
                        "entities" to listOf(obj("type" to "code", "offset" to done.length, "length" to made.botToken!!.length)),
                    ))
                }
            }
        }
        else -> reply(bot, r, "Send /newbot to make a new bot, or /help.")
    }
}

// ── buttons, inline queries, web apps ─────────────────────────────────────────

private fun CourierServer.press(c: CourierServer.Call): JsonObject {
    val r = roomFor(c[0], c.me)
    val data = c.body.need("data")
    val m = r.messages.firstOrNull { it.id == c[1] && c.me.id !in it.hiddenFor }
    val pressed = (m?.extras?.get("buttons") as? JsonArray)?.flatMap { (it as? JsonArray)?.toList() ?: emptyList() }
        ?.map { it as JsonObject }?.firstOrNull { it.s("data") == data }
    if (m == null || m.senderType != "BOT" || pressed == null) throw Fail(400, "BOT_BUTTON_GONE", "This button is gone")
    // The bot counts the presses in its message's text.
    m.presses++
    if (m.firstText == null) m.firstText = m.text
    m.text = "${m.firstText}\n\nButtons pressed: ${m.presses}"
    m.editedAt = stampOf(nowMs())
    for (a in r.people()) frame(listOf(a), obj("type" to "MESSAGE_EDITED", "message" to msgJson(m, a)))
    val id = secret(8)
    val answer = obj("text" to "You pressed “${pressed.s("text")}”.", "showAlert" to (data == "alert"))
    if (!online(c.me)) return obj("callbackId" to id, "answer" to answer)
    val me = c.me
    later { frame(listOf(me), obj("type" to "CALLBACK_ANSWER", "callbackId" to id, "text" to answer.s("text"), "showAlert" to (data == "alert"))) }
    return obj("callbackId" to id)
}

private fun CourierServer.inlineQuery(c: CourierServer.Call): JsonObject {
    val bot = botBy(c.body.need("username"))
    if (bot.isFather()) throw Fail(400, "BOT_INLINE_DISABLED", "This bot has no inline mode")
    val q = c.body.s("query")?.trim().orEmpty()
    val echo = q.ifEmpty { "Hello from ${bot.displayName}!" }
    val results = mutableListOf(
        obj("id" to "echo", "type" to "ARTICLE", "title" to "Echo", "description" to echo, "messageText" to echo),
        obj("id" to "shout", "type" to "ARTICLE", "title" to "Shout", "description" to echo.uppercase(), "messageText" to echo.uppercase()),
    )
    Regex("(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)").matchEntire(q)?.let {
        results.add(0, obj("id" to "place", "type" to "LOCATION", "title" to "This place", "lat" to it.groupValues[1].toDouble(), "lng" to it.groupValues[2].toDouble()))
    }
    val id = secret(8)
    inlineQueries[id] = Triple(bot, c.me, results.associateBy { it.s("id")!! })
    while (inlineQueries.size > 500) inlineQueries.remove(inlineQueries.keys.first())
    return obj(
        "queryId" to id, "results" to results, "nextOffset" to "",
        "button" to obj("text" to "Open ${bot.displayName}", "webAppUrl" to webAppUrl(bot)), "timedOut" to false,
    )
}

private fun CourierServer.inlineResult(c: CourierServer.Call): Msg {
    val r = roomFor(c[0], c.me)
    val (bot, asker, results) = inlineQueries[c.body.need("queryId")]?.takeIf { it.second === c.me }
        ?: throw Fail(400, "BOT_INLINE_EXPIRED", "The results have expired")
    val result = results[c.body.need("resultId")] ?: throw Fail(400, "BOT_INLINE_EXPIRED", "No such result")
    val via = obj("viaBot" to obj("id" to bot.id, "username" to bot.username))
    return if (result.s("type") == "LOCATION") {
        post(r, "COURIER", asker.id, asker.displayName, "LOCATION") { lat = result.d("lat"); lng = result.d("lng"); extras = via }
    } else {
        post(r, "COURIER", asker.id, asker.displayName, "TEXT") { text = result.s("messageText"); extras = via }
    }
}

private fun CourierServer.openWebApp(c: CourierServer.Call): JsonObject {
    val bot = accounts[c.body.need("botId")]?.takeIf { it.bot } ?: throw Fail(404, "BOT_NOT_FOUND", "No such bot")
    roomFor(c.body.need("roomId"), c.me)
    val url = c.body.need("url")
    if (bot.isFather()) throw Fail(400, "BOT_WEBAPP_NONE", "This bot has no web app")
    if (!url.startsWith(webAppUrl(bot))) throw Fail(400, "BOT_WEBAPP_URL_INVALID", "Not this bot's web app")
    fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    val fields = sortedMapOf(
        "auth_date" to (System.currentTimeMillis() / 1000).toString(),
        "chat_instance" to c.body.need("roomId"),
        "query_id" to secret(8),
        "user" to obj("id" to c.me.id, "first_name" to c.me.displayName, "username" to c.me.username).toString(),
    )
    // Signed as Telegram signs its web apps' data: HMAC-SHA256 keyed by HMAC("WebAppData", bot token).
    fun hmac(key: ByteArray, data: String) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data.toByteArray()) }
    val hash = hex(hmac(hmac("WebAppData".toByteArray(), bot.botToken!!), fields.entries.joinToString("\n") { "${it.key}=${it.value}" }))
    return obj(
        "url" to url,
        "initData" to fields.entries.joinToString("&") { "${it.key}=${enc(it.value)}" } + "&hash=$hash",
        "bot" to obj("id" to bot.id, "username" to bot.username, "name" to bot.displayName),
        "canSendData" to (c.body.s("source") == "KEYBOARD"),
    )
}

private fun CourierServer.webAppData(c: CourierServer.Call): Msg {
    val r = roomFor(c.body.need("roomId"), c.me)
    val data = c.body.need("data")
    val buttonText = c.body.need("buttonText")
    if (data.length > 4096) throw Fail(400, "BOT_WEBAPP_DATA_TOO_LONG", "At most 4096 characters")
    val holder = r.messages.firstOrNull { it.id == c.body.need("messageId") && it.senderType == "BOT" }
    val keys = ((holder?.extras?.get("keyboard") as? JsonObject)?.get("rows") as? JsonArray)
        ?.flatMap { (it as? JsonArray)?.toList() ?: emptyList() }?.map { it as JsonObject }.orEmpty()
    if (keys.none { it.s("text") == buttonText && it.s("webApp") != null }) {
        throw Fail(400, "BOT_WEBAPP_BUTTON_GONE", "This button is gone")
    }
    return post(r, "COURIER", c.me.id, c.me.displayName, "TEXT") { text = buttonText; extras = obj("webAppData" to data) }
}
