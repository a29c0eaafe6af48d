/*
 * Stand-in: the Courier server, which does not exist here. A small working replacement, in memory,
 * listening on 127.0.0.1: the REST surface under /courier (JSON envelope, bearer tokens) and the
 * live socket at /ws/chat, as the app's CourierApi, ChatSocket, ChatStore and CallManager use
 * them. It does the real work on what it is sent; nothing is kept when it stops.
 *
 * Run: `main [port] [--release <apk-file> <versionCode> <versionName>]` (port 8080 if none).
 * Tests start it in-process: `CourierServer().start()` gives its base URL, `stop()` ends it.
 *
 * What it starts with: the accounts ann, bob and cid (password "courier"; phones +1 555 0101,
 * 0102, 0103), each with a Dispatch chat, a group "Courier team" of the three, and the bots
 * @botfather and @echobot.
 *
 * How it plays the other people:
 * - The operator decides sign-ups: `POST /operator/signups/{requestToken}/approve` (or `/reject`)
 *   on the same port, no token; `GET /operator/signups` lists them, and each new request is also
 *   printed with the command that approves it. A request nobody decides expires after 15 minutes
 *   (its status then answers 404). Approving a phone that already has an account signs that
 *   account in; otherwise a new account is made, its username taken from the display name.
 * - Dispatch greets each new account; the operator writes as Dispatch with
 *   `POST /operator/dispatch/{username}` `{"text"}` and makes groups with
 *   `POST /operator/groups` `{"name","usernames":[...]}`. Dispatch takes no calls (UNAVAILABLE).
 * - BotFather, in its chat: /newbot, then the bot's name, then a username (3-32 letters, digits
 *   or _, ending in "bot") makes a bot owned by the sender, listed by /mybots and `GET /courier/bots`.
 * - Every other bot (@echobot and those made) answers, in its own chat (elsewhere only commands):
 *   /start with a greeting (its name in bold), inline buttons (data "press" and "alert", a web
 *   app, a switch to inline "hello", a link) and a reply keyboard ("Hello", a location key, a
 *   web-app key); /help with its commands; /hide by removing the keyboard; other commands with
 *   "I don't know"; text with the same text; a place with its coordinates; a photo or voice
 *   message with its size; web-app data with "The web app sent: <data>". A button press is
 *   answered "You pressed “<button>”." (an alert for "alert"), over the socket as CALLBACK_ANSWER
 *   when the presser is online, and the bot edits its message to count the presses. An inline
 *   query "q" gives the articles "Echo" (q) and "Shout" (Q in capitals), and a place when q is
 *   "lat, lng"; a picked result is sent by the asker with `viaBot`. Its web app is
 *   `/webapp/<username>` on this server; it opens from buttons, keys, the menu and inline results
 *   with Telegram-style signed init data, and may send data when opened from a keyboard key.
 *
 * Its rules:
 * - Message ids sort in creation order; times are fixed-width UTC and strictly increasing. A
 *   page is the newest 50 older than `before`, oldest first.
 * - Ticks: a person's delivered mark moves when a message reaches one of their sockets or when
 *   they load the room; their read mark when they mark it read. A room shows the highest marks of
 *   the others.
 * - Delete for everyone: only one's own messages (server owners and admins: any in their
 *   channels), within 48 hours. Buzz: direct and Dispatch chats, once per 30 s per chat.
 * - Sparks: 50 to start; check-in pays 5, 10, 15, 20, 30, 40, 50 on a streak's days 1-7, then
 *   again from 5; a gift costs its price (rose 5, heart 10, party 20, rocket 50, crown 100,
 *   lion 200) and gives the other person of a direct chat half of it; a flame (both people of a
 *   direct chat writing on consecutive days) pays both 5 a day. XP: 2 a message, the price of a
 *   gift, the reward of a check-in; level L needs 25·L·(L-1) XP, up to 50. A gift message's text
 *   is the gift's id.
 * - Contacts are every other person; the address-book sync matches the SHA-256 (lowercase hex)
 *   of a phone number's digits. An e2e key's id is the lowercase hex of the first 16 bytes of
 *   SHA-256 over the Base64-decoded public key; old keys stay readable.
 * - ICE: an empty list (no outside addresses).
 * - Servers: a new one has the channels "general" (TEXT) and "Voice" (VOICE). Owners and admins
 *   rename, make and delete channels, add bots and reset the invite; only the owner deletes the
 *   server or sets roles; the owner kicks anyone, an admin only members; the owner can't leave.
 * - Calls: a 1:1 call rings all of the callee's free sockets for 30 s (then NO_ANSWER to the caller
 *   and CANCELLED to them); a group room rings its members; a voice channel joins at once. Calls
 *   with more than two people are meshes; a call ends when fewer than two are left and no one is
 *   rung. A 1:1 call leaves a CALL message in the two people's chat: text ANSWERED (with
 *   durationMs), MISSED or NO_ANSWER.
 * - App release: none until `--release` or `setRelease` puts one up; then `GET /courier/app/release`
 *   describes it and `/downloads/courier-<versionCode>.apk` serves it.
 */
package com.telnelix.courier.server

import java.io.File

fun main(args: Array<String>) {
    val server = CourierServer()
    val r = args.indexOf("--release")
    if (r >= 0) {
        val apk = File(args[r + 1])
        server.setRelease(apk.readBytes(), args[r + 2].toInt(), args[r + 3])
    }
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val url = server.start(port)
    println("Courier server stand-in at $url (accounts ann, bob, cid; password \"courier\")")
    println("Point the app at it with -Dcourier.api.url=$url")
    Thread.currentThread().join()
}
