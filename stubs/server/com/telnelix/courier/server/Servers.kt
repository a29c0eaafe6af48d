// Stand-in: the chat servers of the Courier server stand-in (see Main.kt): channels, members,
// roles, invites. A channel's id is its room's id.
package com.telnelix.courier.server

private fun CourierServer.guildFor(id: String, me: Account): Guild =
    guilds[id]?.takeIf { me in it.roles } ?: throw Fail(404, "SERVER_NOT_FOUND", "No such server")

private fun Guild.manages(a: Account) = roles[a] == "OWNER" || roles[a] == "ADMIN"

private fun Guild.mustManage(a: Account) {
    if (!manages(a)) throw Fail(403, "SERVER_FORBIDDEN", "Only the owner and admins can do that")
}

internal fun CourierServer.guildJson(g: Guild, v: Account) = obj(
    "id" to g.id, "name" to g.name, "ownerId" to g.owner.id, "role" to g.roles[v], "inviteCode" to g.inviteCode,
    "memberCount" to g.roles.size,
    "channels" to g.channels.mapIndexed { i, r -> channelJson(r, i) },
    "unread" to g.channels.filter { it.channelType == "TEXT" }.sumOf { unreadOf(it, v) },
)

private fun channelJson(r: Room, position: Int) =
    obj("id" to r.id, "name" to r.name, "type" to r.channelType, "topic" to r.topic, "position" to position)

private fun memberJson(a: Account, role: String) = obj(
    "id" to a.id, "displayName" to a.displayName, "role" to role, "bot" to a.bot, "verified" to a.verified, "support" to false,
)

private fun CourierServer.inviteCode(): String {
    val letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
    return generateSequence { (1..8).map { letters[secret(1).toInt(16) % letters.length] }.joinToString("") }
        .first { code -> guilds.values.none { it.inviteCode == code } }
}

private fun CourierServer.channel(g: Guild, name: String, type: String): Room =
    room("CHANNEL", name).also {
        it.guild = g
        it.channelType = type
        g.channels += it
    }

/** Tells the server's members (and [also]) that it changed. */
private fun CourierServer.changed(g: Guild, vararg also: Account) =
    frame(g.roles.keys + also, obj("type" to "SERVER", "serverId" to g.id))

/** [people] lose the channels of [g] (or only [only]): their chats close and their voice calls end. */
private fun CourierServer.removed(g: Guild, people: Collection<Account>, only: Room? = null) {
    for (r in if (only != null) listOf(only) else g.channels) {
        frame(people, obj("type" to "ROOM_REMOVED", "roomId" to r.id))
        voiceOut(r, people)
    }
}

internal fun CourierServer.serverRoutes(c: CourierServer.Call): Any? {
    val me = c.me
    return when {
        c.on("GET", "servers") -> guilds.values.filter { me in it.roles }.map { guildJson(it, me) }
        c.on("POST", "servers") -> {
            val name = c.body.need("name").trim()
            if (name.isEmpty()) throw Fail(400, "BAD_REQUEST", "A name is needed")
            val g = Guild(nextId("s"), name, me, inviteCode())
            g.roles[me] = "OWNER"
            guilds[g.id] = g
            channel(g, "general", "TEXT")
            channel(g, "Voice", "VOICE")
            changed(g)
            guildJson(g, me)
        }
        c.on("PATCH", "servers/*") -> guildFor(c[0], me).let { g ->
            g.mustManage(me)
            g.name = c.body.need("name").trim().ifEmpty { throw Fail(400, "BAD_REQUEST", "A name is needed") }
            changed(g)
            guildJson(g, me)
        }
        c.on("DELETE", "servers/*") -> guildFor(c[0], me).let { g ->
            if (g.owner !== me) throw Fail(403, "SERVER_FORBIDDEN", "Only the owner deletes a server")
            removed(g, g.roles.keys)
            guilds.remove(g.id)
            g.channels.forEach { rooms.remove(it.id) }
            changed(g)
            obj()
        }
        c.on("POST", "servers/*/leave") -> guildFor(c[0], me).let { g ->
            if (g.owner === me) throw Fail(400, "SERVER_OWNER_LEAVES", "The owner deletes the server instead")
            removed(g, listOf(me))
            g.roles.remove(me)
            changed(g, me)
            obj()
        }
        c.on("POST", "servers/*/invite") -> guildFor(c[0], me).let { g ->
            g.mustManage(me)
            g.inviteCode = inviteCode()
            changed(g)
            guildJson(g, me)
        }
        c.on("GET", "servers/*/rooms") -> guildFor(c[0], me).channels.map { roomJson(it, me) }
        c.on("GET", "servers/*/members") -> guildFor(c[0], me).roles.map { memberJson(it.key, it.value) }
        c.on("DELETE", "servers/*/members/*") -> guildFor(c[0], me).let { g ->
            val who = g.roles.keys.firstOrNull { it.id == c[1] } ?: throw Fail(404, "NOT_FOUND", "Not a member")
            val mayKick = who !== me && who !== g.owner && (g.owner === me || (g.manages(me) && g.roles[who] == "MEMBER"))
            if (!mayKick) throw Fail(403, "SERVER_FORBIDDEN", "You can't remove this member")
            removed(g, listOf(who))
            g.roles.remove(who)
            changed(g, who)
            obj()
        }
        c.on("PUT", "servers/*/members/*/role") -> guildFor(c[0], me).let { g ->
            val who = g.roles.keys.firstOrNull { it.id == c[1] } ?: throw Fail(404, "NOT_FOUND", "Not a member")
            val role = c.body.need("role")
            if (g.owner !== me || who === me) throw Fail(403, "SERVER_FORBIDDEN", "Only the owner sets roles")
            if (role != "ADMIN" && role != "MEMBER") throw Fail(400, "BAD_REQUEST", "The role is ADMIN or MEMBER")
            g.roles[who] = role
            changed(g)
            obj()
        }
        c.on("POST", "servers/*/bots") -> guildFor(c[0], me).let { g ->
            g.mustManage(me)
            val bot = botBy(c.body.need("username"))
            g.roles.putIfAbsent(bot, "MEMBER")
            changed(g)
            memberJson(bot, g.roles[bot]!!)
        }
        c.on("POST", "servers/*/channels") -> guildFor(c[0], me).let { g ->
            g.mustManage(me)
            val type = c.body.need("type")
            val name = c.body.need("name").trim()
            if (type != "TEXT" && type != "VOICE" || name.isEmpty()) throw Fail(400, "BAD_REQUEST", "A name, and TEXT or VOICE")
            val r = channel(g, name, type)
            changed(g)
            channelJson(r, g.channels.size - 1)
        }
        c.on("DELETE", "servers/*/channels/*") -> guildFor(c[0], me).let { g ->
            g.mustManage(me)
            val r = g.channels.firstOrNull { it.id == c[1] } ?: throw Fail(404, "NOT_FOUND", "No such channel")
            removed(g, g.roles.keys, r)
            g.channels -= r
            rooms.remove(r.id)
            changed(g)
            obj()
        }
        c.on("GET", "invites/*") -> invite(c[0]).let { g ->
            obj("code" to g.inviteCode, "name" to g.name, "memberCount" to g.roles.size, "joined" to (me in g.roles))
        }
        c.on("POST", "invites/*/join") -> invite(c[0]).let { g ->
            g.roles.putIfAbsent(me, "MEMBER")
            changed(g)
            guildJson(g, me)
        }
        else -> null
    }
}

internal fun CourierServer.invite(code: String): Guild =
    guilds.values.firstOrNull { it.inviteCode == code } ?: throw Fail(404, "INVITE_NOT_FOUND", "No such invite")
