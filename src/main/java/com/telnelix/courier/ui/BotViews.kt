/*
 * Renders the bot-facing parts of a chat screen in Jetpack Compose: formatted message text, inline
 * button rows, embed cards, the reply keyboard, the command list, the start splash, the profile
 * dialog and two alert dialogs. RichText is the shared text path, and EmbedView and EmbedFields
 * pass descriptions and field values through it. Taps never act here: links, commands, button
 * presses and photo opens all leave through caller callbacks. fieldRows groups embed fields before
 * EmbedFields lays them out, and commandChoices flattens profiles into the CommandChoice list that
 * CommandList shows. The only state kept is remembered Compose values: the spoiler reveal flag,
 * the avatar failure flag and the scroll positions.
 */
package com.telnelix.courier.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.ImageLoader
import coil.compose.AsyncImage
import com.telnelix.courier.R
import com.telnelix.courier.data.BotProfile
import com.telnelix.courier.data.Embed
import com.telnelix.courier.data.EmbedField
import com.telnelix.courier.data.Entity
import com.telnelix.courier.data.InlineButton
import com.telnelix.courier.data.ReplyButton
import com.telnelix.courier.data.ReplyKeyboard

/**
 * Text with entity spans rendered as styles and links.
 *
 * Bare URLs are linked as well. Commands are tappable through [onCommand] when
 * it is given and only colored otherwise; mentions are only colored. URL,
 * command and mention matches inside code are left alone. A code or
 * preformatted span copies its text to the clipboard on tap.
 */
@Composable
fun RichText(
    text: String,
    entities: List<Entity>?,
    color: Color,
    fontSize: TextUnit = 16.sp,
    onLink: (String) -> Unit,
    onCommand: ((String) -> Unit)? = null,
) {
    // A tapped spoiler stays revealed while the text is unchanged.
    val revealed = remember(text) { mutableStateOf(false) }

    // Clipboard and toast for tap-to-copy.
    val clipboard = LocalClipboardManager.current
    // The context and the copied label are read during composition because the copy click lambda
    // runs outside composition, where stringResource cannot be called.
    val context = LocalContext.current
    val copied = stringResource(R.string.copied)

    // The styled string is rebuilt only when the text, the entities, the reveal flag or the
    // presence of onCommand changes. The link lambdas inside it keep the callbacks from the
    // composition that built it.
    val styled: AnnotatedString = remember(text, entities, revealed.value, onCommand != null) {
        val builder = AnnotatedString.Builder(text)
        // Drops entities with a negative offset, a non-positive length or a range past the end.
        // For example, with a 10-character text, offset 8 and length 3 end at 11 and are
        // discarded, so later substring and span calls stay in range.
        fun ok(e: Entity) = e.offset >= 0 && e.length > 0 && e.offset + e.length <= text.length
        val valid = entities.orEmpty().filter(::ok)
        // A command or mention inside code is not an action: it reads as the string it is.
        val codes = valid.filter { it.type == "code" || it.type == "pre" }
        // This is a half-open overlap test, and any partial overlap counts. With code at offset 4
        // and length 6 (characters 4..9), a match at 9..15 overlaps and is skipped, while a match
        // at 10..20 does not overlap because 10 < 10 is false.
        fun inCode(start: Int, end: Int) = codes.any { start < it.offset + it.length && end > it.offset }

        // Every valid entity first gets its base style from styleOf, and the when below adds
        // extras for its type. Types the when does not name get only that base style, or nothing
        // at all.
        for (e in valid) {
            val end = e.offset + e.length
            styleOf(e)?.let { builder.addStyle(it, e.offset, end) }
            when (e.type) {
                // An unrevealed spoiler is hidden behind a line-colored block until tapped.
                "spoiler" -> if (!revealed.value) {
                    // Transparent text on a filled background hides the glyphs but keeps the
                    // layout. Revealing the spoiler changes only the colors, so the text does not
                    // reflow.
                    builder.addStyle(SpanStyle(color = Color.Transparent, background = line), e.offset, end)
                    // Setting revealed changes a key of the remember above, which rebuilds the
                    // string without the cover. Because revealed is keyed on text, new text starts
                    // hidden again.
                    builder.addLink(LinkAnnotation.Clickable("spoiler") { revealed.value = true }, e.offset, end)
                }
                "text_link" -> e.url?.let { url ->
                    builder.addLink(LinkAnnotation.Clickable(url, TextLinkStyles(LINK)) { onLink(url) }, e.offset, end)
                }
                // A code or preformatted span copies its raw text on tap.
                "pre", "code" -> {
                    // This substring cannot throw because ok has already confirmed that
                    // offset..end lies within the text.
                    val source = text.substring(e.offset, end)
                    builder.addLink(LinkAnnotation.Clickable("copy") {
                        clipboard.setText(AnnotatedString(source))
                        Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
                    }, e.offset, end)
                }
            }
        }

        // Bare URLs, except inside code.
        for (m in URL.findAll(text)) {
            val url = m.groupValues[2]
            val start = m.range.first + m.groupValues[1].length
            val end = start + url.length
            if (!inCode(start, end)) {
                builder.addLink(LinkAnnotation.Clickable(url, TextLinkStyles(LINK)) { onLink(url) }, start, end)
            }
        }

        // Commands are tappable only when onCommand is given, otherwise just colored.
        for (m in COMMAND.findAll(text)) {
            // The command may carry an @name suffix of 3 to 32 word characters after a 1 to 32
            // character name. A tap on "/start@my_bot" passes that whole string to onCommand.
            val command = m.groupValues[2]
            val start = m.range.first + m.groupValues[1].length
            val end = start + command.length
            if (!inCode(start, end)) {
                if (onCommand != null) {
                    builder.addLink(LinkAnnotation.Clickable(command, TextLinkStyles(LINK)) { onCommand(command) }, start, end)
                } else {
                    // Without onCommand the command only takes the link color and has no click
                    // annotation.
                    builder.addStyle(LINK, start, end)
                }
            }
        }

        // Mentions are only colored.
        for (m in MENTION.findAll(text)) {
            // A mention needs 3 to 32 word characters after @, and whitespace or the start of the
            // text before it. So "@ab" and the "@bcd" in "a@bcd" stay plain, and the @name in
            // "/cmd@name" is not matched as a separate mention.
            val start = m.range.first + m.groupValues[1].length
            val end = start + m.groupValues[2].length
            if (!inCode(start, end)) builder.addStyle(LINK, start, end)
        }

        builder.toAnnotatedString()
    }

    // The line height scales with the font size. For example, 16sp text gets 16 × 1.38 = 22.08sp
    // lines.
    Text(
        text = styled,
        color = color,
        fontSize = fontSize,
        lineHeight = (fontSize.value * 1.38f).sp,
    )
}

/**
 * Maps an entity type to its base style. code and pre share one monospace style, and spoiler,
 * text_link and any unknown type return null.
 */
private fun styleOf(entity: Entity): SpanStyle? = when (entity.type) {
    "bold" -> SpanStyle(fontWeight = FontWeight.Bold)
    "italic" -> SpanStyle(fontStyle = FontStyle.Italic)
    "underline" -> SpanStyle(textDecoration = TextDecoration.Underline)
    "strikethrough" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
    "code", "pre" -> SpanStyle(color = mineInk, fontFamily = FontFamily.Monospace)
    "blockquote" -> SpanStyle(color = muted, fontStyle = FontStyle.Italic)
    else -> null
}

/**
 * One style is shared by text links, bare URLs, commands and mentions.
 */
private val LINK = SpanStyle(color = yellow)
private val URL = Regex("""(^|\s)(https?://[^\s<>"]+)""")
private val COMMAND = Regex("""(^|\s)(/[A-Za-z0-9_]{1,32}(?:@[A-Za-z0-9_]{3,32})?)""")
private val MENTION = Regex("""(^|\s)(@[A-Za-z0-9_]{3,32})""")

// MARK: - Inline buttons

/**
 * Inline buttons under a message. While a press is pending ([activeData] set),
 * all buttons are disabled and the pressed one shows a spinner. A button with
 * a URL shows an outbound arrow.
 */
@Composable
fun InlineButtons(
    rows: List<List<InlineButton>>,
    activeData: String?,
    onPress: (InlineButton) -> Unit,
) {
    // The divider is drawn once, above all the rows. Each button takes weight(1f), so the buttons
    // in a row split its width equally whatever their label lengths.
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        HorizontalDivider(color = line)
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { btn ->
                    Box(
                        Modifier
                            .weight(1f)
                            .clickable(enabled = activeData == null) { onPress(btn) }
                            .padding(vertical = 11.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The spinner appears only when the button has data equal to activeData. A
                        // button with null data, such as a URL button, never spins. Any buttons
                        // sharing the pending data all spin.
                        if (btn.data != null && btn.data == activeData) {
                            CircularProgressIndicator(Modifier.size(16.dp), color = yellow, strokeWidth = 2.dp)
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    btn.text,
                                    color = yellow,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                                // The outbound arrow follows the label only when the button has a
                                // URL, whatever its data.
                                if (btn.url != null) {
                                    Spacer(Modifier.width(4.dp))
                                    Icon(CourierIcons.openOut, null, Modifier.size(12.dp), tint = yellow)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// MARK: - Embed

/**
 * A bot's card: the colored bar, author, title, description, fields in
 * columns, an image, and a footer with the time.
 */
@Composable
fun EmbedView(
    embed: Embed,
    imageLoader: ImageLoader,
    mediaUrl: (String) -> String?,
    onLink: (String) -> Unit,
    onOpenPhoto: (String) -> Unit,
) {
    // The embed color is read as RGB with the alpha forced opaque by the OR. For example, 0x3366CC
    // becomes 0xFF3366CC. With no color, the accent falls back to yellow.
    val accent = embed.color?.let { Color((it.toLong()) or 0xFF000000L) } ?: yellow

    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        // A short 28 by 2 dp bar in the accent color sits above the card's content.
        Box(Modifier.width(28.dp).height(2.dp).background(accent))
        Spacer(Modifier.height(8.dp))

        Row {
            // The text column takes weight(1f), so it gets whatever width the 64dp thumbnail and
            // its spacer leave.
            Column(Modifier.weight(1f)) {
                embed.author?.let { a ->
                    Text(a.name, color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                embed.title?.let { t ->
                    val url = embed.url
                    // The title is yellow and clickable only when the embed has a URL. Otherwise
                    // it is plain ink text with no click.
                    Text(
                        t,
                        color = if (url != null) yellow else ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = if (url != null) Modifier.clickable { onLink(url) } else Modifier,
                    )
                }
                embed.description?.let { d ->
                    Spacer(Modifier.height(3.dp))
                    // No onCommand is passed, so commands in the description are only colored, not
                    // tappable.
                    RichText(d, embed.descriptionEntities, ink, 15.sp, onLink)
                }
            }
            embed.thumbnailId?.let { id ->
                Spacer(Modifier.width(10.dp))
                AsyncImage(
                    model = mediaUrl(id),
                    imageLoader = imageLoader,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onOpenPhoto(id) },
                )
            }
        }

        // A null field list is treated as empty, and then no field rows are drawn.
        EmbedFields(embed.fields.orEmpty(), onLink)

        // The large image spans the full width, is cut to at most 220dp high, and opens by its id
        // on tap, like the thumbnail.
        embed.imageId?.let { id ->
            Spacer(Modifier.height(8.dp))
            AsyncImage(
                model = mediaUrl(id),
                imageLoader = imageLoader,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onOpenPhoto(id) },
            )
        }

        // The footer text and the formatted timestamp are joined with a spaced dot, and a missing
        // one drops out. If both are missing the line is empty, and the spacer and text are
        // skipped.
        val footerLine = listOfNotNull(embed.footer, embed.timestamp?.let(::clockTime)).joinToString("  ·  ")
        if (footerLine.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(footerLine, color = muted, fontSize = 11.sp)
        }
    }
}

/** Consecutive inline fields go side by side, a block field breaks the row. */
@Composable
private fun EmbedFields(fields: List<EmbedField>, onLink: (String) -> Unit) {
    // Each group from fieldRows becomes one Row of weight(1f) columns. A lone block field
    // therefore spans the full width, and three inline fields get a third each.
    for (row in fieldRows(fields)) {
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (f in row) {
                Column(Modifier.weight(1f)) {
                    Text(f.name, color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    RichText(f.value, f.valueEntities, ink, 14.sp, onLink)
                }
            }
        }
    }
}

/**
 * Groups fields into rows. Runs of inline fields are cut at three, and each block field stands
 * alone and ends the current run. For example, inline A, B, C, D, block E and inline F give
 * [A,B,C], [D], [E], [F]: D starts a new run because the run is full, and E flushes [D] first.
 */
private fun fieldRows(fields: List<EmbedField>): List<List<EmbedField>> {
    val out = ArrayList<List<EmbedField>>()
    var run = ArrayList<EmbedField>()
    fun cut() {
        if (run.isNotEmpty()) out.add(run)
        // A fresh list replaces the old run because the old one was added to out by reference.
        // Clearing it instead would empty the row already stored.
        run = arrayListOf()
    }
    for (f in fields) {
        if (!f.inline) {
            cut(); out.add(listOf(f))
        } else if (run.size < 3) {
            run.add(f)
        } else {
            cut(); run.add(f)
        }
    }
    cut()
    return out
}

// MARK: - Reply keyboard

/** The bot's reply keyboard, scrolling once it grows past 280dp. */
@Composable
fun ReplyKeyboardPanel(keyboard: ReplyKeyboard, onPress: (ReplyButton) -> Unit) {
    // heightIn comes before verticalScroll so the scroll viewport itself is capped at 280dp.
    // Taller keyboards then scroll inside that bound.
    Column(
        Modifier
            .fillMaxWidth()
            .background(page)
            .heightIn(max = 280.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // A divider is drawn above every row, the first one included.
        keyboard.rows.forEach { row ->
            HorizontalDivider(color = line)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                row.forEach { btn ->
                    // Labels wrap to two lines instead of being cut.
                    Row(
                        Modifier
                            .weight(1f)
                            .clickable { onPress(btn) }
                            .padding(horizontal = 6.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A button flagged for location gets a pin icon before its label.
                        if (btn.location) {
                            Icon(Icons.Default.LocationOn, null, Modifier.size(16.dp), tint = yellow)
                            Spacer(Modifier.width(4.dp))
                        }
                        Text(btn.text, color = ink, fontSize = 15.sp, textAlign = TextAlign.Center, maxLines = 2)
                    }
                }
            }
        }
    }
}

// MARK: - Command list

/**
 * The commands of all profiles in one list. When more than one bot has
 * commands, each is written as /command@username.
 */
fun commandChoices(profiles: Collection<BotProfile>): List<CommandChoice> {
    // "many" counts only profiles that have commands. With two profiles where only one has
    // commands, no @username suffix is added.
    val many = profiles.count { it.commands.isNotEmpty() } > 1
    return profiles.flatMap { profile ->
        profile.commands.map {
            CommandChoice(
                text = if (many) "/${it.command}@${profile.username}" else "/${it.command}",
                description = it.description,
            )
        }
    }
}

@Composable
fun CommandList(choices: List<CommandChoice>, onPick: (CommandChoice) -> Unit) {
    // The list is capped at 260dp high. Its items come from commandListItems in this LazyColumn
    // scope.
    LazyColumn(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 260.dp)
            .background(page),
    ) {
        commandListItems(choices, onPick)
    }
}

// MARK: - /start splash

@Composable
fun BotAvatar(name: String, photoUrl: String?, imageLoader: ImageLoader, size: Int) {
    // The photo URL is the key: a new avatar resets the error so it renders.
    var failed by remember(photoUrl) { mutableStateOf(false) }
    // Falls back to Initial when there is no photo URL or when loading it has failed.
    if (photoUrl == null || failed) {
        Initial(name, size = size)
    } else {
        // A load error sets failed, which recomposes this call into the Initial branch until
        // photoUrl changes.
        AsyncImage(
            model = photoUrl,
            imageLoader = imageLoader,
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size.dp).clip(CircleShape),
            onError = { failed = true },
        )
    }
}

/** The bot's avatar, name, username and description, centered. */
@Composable
fun BotIntro(profile: BotProfile, photoUrl: String?, imageLoader: ImageLoader) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The splash uses an 88dp avatar, and the profile dialog uses 104dp.
        BotAvatar(profile.name, photoUrl, imageLoader, size = 88)

        Spacer(Modifier.height(14.dp))
        NameLine(profile.name, profile.verified, support = false, fontSize = 20.sp)
        Text("@${profile.username}", color = muted, fontSize = 14.sp)

        // The "what can" heading and the text appear only when a description exists. An empty
        // string still shows the heading.
        profile.description?.let {
            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.bot_what_can), color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(it, color = muted, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
        }
    }
}

/** A full-width start button. */
@Composable
fun StartBar(onStart: () -> Unit) {
    // clickable comes before padding, so the whole padded bar, not just the label, takes the tap.
    Text(
        stringResource(R.string.bot_start_button),
        modifier = Modifier
            .fillMaxWidth()
            .background(page)
            .clickable(onClick = onStart)
            .padding(vertical = 18.dp),
        color = yellow,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp,
        textAlign = TextAlign.Center,
    )
}

// MARK: - Bot profile card

@Composable
fun BotProfileDialog(
    profile: BotProfile,
    photoUrl: String?,
    imageLoader: ImageLoader,
    onCommand: ((String) -> Unit)?,
    onClose: () -> Unit,
) {
    // Turning off the platform default width lets the dialog fill the screen width. The status and
    // navigation bar paddings keep the content clear of the system bars.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().backdrop().statusBarsPadding().navigationBarsPadding()) {
            // Close button
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) { CloseIcon() }
            }

            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The avatar falls back to Initial the same way as on the splash, through
                // BotAvatar.
                BotAvatar(profile.name, photoUrl, imageLoader, size = 104)
                Spacer(Modifier.height(14.dp))
                NameLine(profile.name, profile.verified, support = false, fontSize = 22.sp)
                Text("@${profile.username}", color = muted, fontSize = 15.sp)

                // The about section comes before the description section, and each is shown only
                // when its value is non-null.
                profile.about?.let { ProfileSection(stringResource(R.string.bot_about), it) }
                profile.description?.let { ProfileSection(stringResource(R.string.bot_what_can), it) }

                // The bot's commands; a tap hands "/command" to onCommand.
                if (profile.commands.isNotEmpty()) {
                    Spacer(Modifier.height(22.dp))
                    HorizontalDivider(color = line)
                    Text(
                        stringResource(R.string.bot_commands),
                        modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp),
                        color = muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A tap sends only "/command" with no @username, unlike commandChoices when
                    // several bots have commands. Rows cannot be clicked when onCommand is null.
                    profile.commands.forEach { cmd ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = onCommand != null) { onCommand?.invoke("/${cmd.command}") }
                                .padding(vertical = 10.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("/${cmd.command}", color = yellow, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.width(12.dp))
                            Text(cmd.description, color = ink, fontSize = 14.sp)
                        }
                    }
                }

                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/**
 * Puts a spacer and a divider above a labeled body. It is called inside the caller's Column, so
 * these stack vertically there.
 */
@Composable
private fun ProfileSection(label: String, body: String) {
    Spacer(Modifier.height(22.dp))
    HorizontalDivider(color = line)
    Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Text(label, color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(body, color = ink, fontSize = 15.sp, lineHeight = 21.sp)
    }
}

// MARK: - Link confirmation

/** Asks before opening [url]. */
@Composable
fun LinkDialog(
    url: String,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog only reports choices. Opening the link and hiding the dialog are left to the
    // caller's onOpen and onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.open_link_title), color = ink, fontSize = 15.sp) },
        text = { Text(url, color = muted, fontSize = 14.sp) },
        confirmButton = {
            TextButton(onClick = onOpen) {
                Text(stringResource(R.string.open_link), color = yellow, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel), color = muted)
            }
        },
        containerColor = page,
    )
}

/** A plain alert with [text] and a dismiss button. */
@Composable
fun BotAlert(text: String, onDismiss: () -> Unit) {
    // A tap outside the dialog and the OK button both call the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text, color = ink, fontSize = 15.sp) },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.ok), color = yellow, fontWeight = FontWeight.SemiBold)
            }
        },
        containerColor = page,
    )
}
