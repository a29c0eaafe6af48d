/*
 * Builds the input area at the bottom of a conversation: a typing line, the message composer with
 * its emoji, attach, bot-menu and bot-key panels, a push-to-talk voice button, and a full-screen
 * photo dialog. The composer keeps its own UI state (field text and selection, which panel is
 * open, finger offset, hands-free lock) but gets the recording start time from the caller through
 * recordingSince. A press on the mic calls onStartVoice, and the held-state visuals appear only
 * once the caller passes a non-null recordingSince. The gesture then ends with onFinishVoice or
 * with a lock, and the caller must reset recordingSince to null afterwards. While the composer is
 * locked, RecordingBar replaces the whole composer until the caller clears the recording.
 */
package com.telnelix.courier.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.emoji2.emojipicker.EmojiPickerView
import coil.ImageLoader
import coil.compose.AsyncImage
import com.telnelix.courier.R
import com.telnelix.courier.data.ReplyButton
import com.telnelix.courier.data.ReplyKeyboard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// Small, self-contained views used inside the conversation: the typing line, the composer, and the photo
// preview.

@Composable
fun TypingRow(name: String?) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TypingDots()
        Spacer(Modifier.width(10.dp))
        // A null, empty or whitespace-only name falls back to the generic typing string, so a
        // blank name is never formatted into the named variant.
        Text(
            if (!name.isNullOrBlank()) stringResource(R.string.typing_named, name) else stringResource(R.string.typing),
            color = Muted, fontSize = 13.sp,
        )
    }
}

/** While holding, sliding this far left cancels the recording; sliding up this far locks it. */
private val SLIDE_TO_CANCEL = 120.dp
/**
 * Converted to pixels in Composer; a drag up of at least this distance ends the hold loop and
 * locks the recording instead of finishing it.
 */
private val SLIDE_TO_LOCK = 90.dp
/**
 * Applied through graphicsLayer, so the mic button grows visually without changing its layout size
 * or pushing the field aside.
 */
private const val HELD_SCALE = 1.3f
/**
 * Clips and backgrounds the field pill, which holds the buttons, the text field and, while the mic
 * is held, the holding strip.
 */
private val FieldShape = RoundedCornerShape(24.dp)

/**
 * The message composer: a pill with a smile button, the text field, an attach button, and either Send or a
 * push-to-talk hold button. Holding the mic records until released, and sliding far left cancels.
 */
@Composable
fun Composer(
    writable: Boolean,
    sending: Boolean,
    recordingSince: Long?,
    onTyping: () -> Unit,
    onSendText: (String) -> Unit,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onLocation: () -> Unit,
    onStartVoice: () -> Unit,
    onFinishVoice: (Boolean) -> Unit,
    commands: List<CommandChoice> = emptyList(),
    botKeyboard: ReplyKeyboard? = null,
    onBotKey: (ReplyButton) -> Unit = {},
    onPoll: (() -> Unit)? = null,
    onGift: (() -> Unit)? = null,
    /** Called with the field's text whenever it changes. */
    onDraft: (String) -> Unit = {},
    /** Text to put in the field once; [onDraftApplied] is called after it has been applied. */
    draftRequest: String? = null,
    onDraftApplied: () -> Unit = {},
    /** When set, a buzz button is shown next to the field. */
    onBuzz: (() -> Unit)? = null,
) {
    // Returning here means none of the composer's state below is created for a read-only chat.
    if (!writable) {
        // Read-only chat: no composer, only a note.
        Text(
            stringResource(R.string.read_only_room),
            color = Muted, fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth().padding(20.dp),
        )
        return
    }

    // A voice note locked hands-free: the bar shown then records until it is sent or cancelled.
    var locked by remember { mutableStateOf(false) }
    // Horizontal finger offset from the press point, in pixels, kept at or below zero. It moves
    // the mic button sideways and feeds the cancel prompt's fraction.
    var slide by remember { mutableFloatStateOf(0f) }
    // Keyed on recordingSince, so each time the caller clears the recording the lock drops and the
    // next hold starts unlocked.
    LaunchedEffect(recordingSince) { if (recordingSince == null) locked = false }

    // Once locked, the whole composer is replaced by the hands-free bar, which stays until the
    // caller sets recordingSince back to null.
    if (recordingSince != null && locked) {
        RecordingBar(recordingSince, onFinishVoice)
        return
    }

    val density = LocalDensity.current
    // The thresholds are in pixels so they can be compared with pointer positions; for example, at
    // density 2.0, cancelAt is 240 px and lockAt is 180 px.
    val cancelAt = with(density) { SLIDE_TO_CANCEL.toPx() }
    val lockAt = with(density) { SLIDE_TO_LOCK.toPx() }

    // The saver keeps both the text and the selection across configuration changes, so insert
    // still works at the old caret afterwards.
    var value by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    var emojis by rememberSaveable { mutableStateOf(false) }
    val buzzLabel = stringResource(R.string.buzz)
    // Opening the attach row, the bot menu or the emoji panel closes the others, through the
    // toggles below.
    var attach by rememberSaveable { mutableStateOf(false) }
    var menu by rememberSaveable { mutableStateOf(false) }
    // The bot's keys start shown whenever a keyboard arrives.
    var keys by rememberSaveable(botKeyboard) { mutableStateOf(botKeyboard != null) }

    // Slash-suggestions when the draft is a partial command.
    val filtered = remember(value.text, commands) {
        // Suggestions appear only while the text starts with "/" and has no space; "/st" matches
        // "/start" and "/Stop" (case ignored), "/" alone matches every command, and "/start now"
        // matches none.
        val t = value.text
        if (t.startsWith("/") && !t.contains(' ')) commands.filter { it.text.startsWith(t, ignoreCase = true) }
        else emptyList()
    }

    // Inserts text at the caret, replacing any selection, and leaves the caret after it.
    fun insert(text: String) {
        // min and max are used so that a selection dragged backwards (end before start) still
        // gives a valid range for replaceRange.
        val start = value.selection.min
        val end = value.selection.max
        // Example: text "hi there" with selection 3..8 and inserted "ok" becomes "hi ok", with the
        // caret at 3 + 2 = 5; an emoji may count as two or more characters here.
        val next = value.text.replaceRange(start, end, text)
        value = TextFieldValue(next, TextRange(start + text.length))
        onTyping()
    }

    // The emoji panel and the IME are toggled against each other.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Shared by the emoji toggle, which refocuses the field when the panel closes, and by the
    // draft effect.
    val focusRequester = remember { FocusRequester() }
    // Passed to the TextField, so any press on the field closes the emoji panel and the panel and
    // the IME are not both shown.
    val presses = remember { MutableInteractionSource() }
    LaunchedEffect(presses) {
        presses.interactions.collect { if (it is PressInteraction.Press) emojis = false }
    }

    // Back closes whichever panel is open.
    BackHandler(emojis || attach || menu) {
        emojis = false
        attach = false
        menu = false
    }

    Column {
        // Applies a requested draft to the field once.
        LaunchedEffect(draftRequest) {
            // A null request means nothing to apply. Because the effect is keyed on the string,
            // asking again for the same string does not run it again unless the key changes in
            // between.
            val text = draftRequest ?: return@LaunchedEffect
            // The caret is placed at the end of the applied text, not at its start.
            value = TextFieldValue(text, TextRange(text.length))
            // Reports the new text the same way a real edit would, since onValueChange is not
            // called for programmatic changes.
            onDraft(text)
            if (text.isNotEmpty()) {
                // The field may not be on screen yet, in which case there is nothing to focus.
                runCatching { focusRequester.requestFocus() }
            }
            // Called even for an empty draft, so the caller can clear its request every time.
            onDraftApplied()
        }

        if (menu || filtered.isNotEmpty()) {
            // The bot's full menu when opened, otherwise the slash-suggestions.
            val shown = if (menu) commands else filtered
            // Picking a command sends its text directly and clears the field; it is never placed
            // in the field for editing.
            CommandList(shown) { command ->
                menu = false
                value = TextFieldValue("")
                onSendText(command.text)
            }
            HorizontalDivider(color = Line)
        }

        // Every action closes the row before calling its callback, so the row is not left open
        // behind a picker or another screen.
        AnimatedVisibility(attach) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AttachAction(CourierIcons.camera, R.string.attach_camera) { attach = false; onCamera() }
                AttachAction(CourierIcons.gallery, R.string.attach_gallery) { attach = false; onGallery() }
                AttachAction(Icons.Default.LocationOn, R.string.attach_location) { attach = false; onLocation() }
                // Poll and gift appear only when the caller supplies their callbacks.
                onPoll?.let { AttachAction(CourierIcons.poll, R.string.attach_poll) { attach = false; it() } }
                onGift?.let { AttachAction(CourierIcons.gift, R.string.attach_gift) { attach = false; it() } }
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(start = 6.dp, top = 4.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Row(
                Modifier.weight(1f).clip(FieldShape).background(Field).padding(horizontal = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // slide / cancelAt runs from 0 to -1 as the finger nears the cancel point; for
                // example, -60 px over 240 px gives -0.25.
                if (recordingSince != null) {
                    // Holding: the field becomes the timer and the cancel prompt.
                    HoldingStrip(recordingSince, slide / cancelAt)
                } else {
                    if (commands.isNotEmpty()) {
                        // Opening the menu closes the emoji panel and the attach row; closing it
                        // leaves them as they were.
                        IconButton(onClick = {
                            menu = !menu
                            if (menu) { emojis = false; attach = false }
                        }) { Icon(CourierIcons.menu, stringResource(R.string.bot_menu), tint = if (menu) Yellow else Muted) }
                    }
                    if (onBuzz != null) {
                        // Shown only when a buzz callback is supplied; the label is given through
                        // semantics because the button shows only an emoji text.
                        IconButton(onClick = onBuzz) {
                            Text(BUZZ_LIPS, fontSize = 22.sp, modifier = Modifier.semantics { contentDescription = buzzLabel })
                        }
                    }
                    // Closing the emoji panel refocuses the field and shows the IME; opening it
                    // hides the IME and closes the attach row.
                    IconButton(onClick = {
                        if (emojis) { emojis = false; focusRequester.requestFocus(); keyboardController?.show() }
                        else { keyboardController?.hide(); emojis = true; attach = false }
                    }) { Icon(if (emojis) CourierIcons.keyboard else CourierIcons.smile, stringResource(if (emojis) R.string.keyboard else R.string.emoji), tint = if (emojis) Yellow else Muted) }
                    TextField(
                        value = value,
                        onValueChange = {
                            // Notify on a real edit, not a cursor move or selection change — otherwise the
                            // peer gets a "typing…" signal every time the cursor drifts.
                            val edited = it.text != value.text
                            if (edited) onTyping()
                            value = it
                            if (edited) onDraft(it.text)
                        },
                        modifier = Modifier.weight(1f).focusRequester(focusRequester),
                        placeholder = {
                            // The bot's placeholder if it sent one, the app's own otherwise.
                            val hint = botKeyboard?.placeholder
                            Text(hint ?: stringResource(R.string.write_message), color = Muted, maxLines = 1)
                        },
                        maxLines = 5,
                        interactionSource = presses,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = Ink, unfocusedTextColor = Ink,
                            focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                            cursorColor = Yellow,
                            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                    // The switch shows only while the bot has sent a keyboard; showing the keys
                    // closes the emoji panel and hides the IME.
                    if (botKeyboard != null) {
                        // Switches between the bot's keys and the system keyboard.
                        IconButton(onClick = {
                            keys = !keys
                            if (keys) { emojis = false; keyboardController?.hide() }
                        }) {
                            Icon(
                                if (keys) CourierIcons.keyboard else CourierIcons.botKeys,
                                stringResource(R.string.bot_keyboard),
                                tint = if (keys) Yellow else Muted,
                            )
                        }
                    }
                    // Disabled while sending, as are the camera shortcut and the send/mic button.
                    IconButton(onClick = { attach = !attach; if (attach) emojis = false }, enabled = !sending) {
                        Icon(if (attach) Icons.Default.Close else CourierIcons.attach, stringResource(R.string.attach), tint = Muted)
                    }
                    // The camera shortcut shows only while the field is blank, so typing frees
                    // room for the text.
                    if (value.text.isBlank()) {
                        IconButton(onClick = onCamera, enabled = !sending) {
                            Icon(CourierIcons.camera, stringResource(R.string.attach_camera), tint = Muted)
                        }
                    }
                }
            }
            Spacer(Modifier.width(6.dp))
            // Whitespace-only text counts as empty, so the mic stays and blank messages cannot be
            // sent.
            val hasText = value.text.isNotBlank()
            // Only the caller's recordingSince decides the held look, not the gesture itself, so
            // scale and lock hint follow the actual recording.
            val held = recordingSince != null
            // While a hold is live, the lock hint sits above the mic.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (held) LockHint()
            // Send while there is text; otherwise the push-to-talk mic.
            Box(
                Modifier
                    .then(
                        if (hasText) {
                            // Sends the raw text, then clears the field and reports an empty
                            // draft.
                            Modifier.clickable(enabled = !sending) {
                                onSendText(value.text)
                                value = TextFieldValue("")
                                onDraft("")
                            }
                        } else {
                            // Keyed on sending, so the handler restarts whenever sending flips;
                            // while sending it returns at once and handles no gestures.
                            Modifier.pointerInput(sending) {
                                if (sending) return@pointerInput
                                awaitEachGesture {
                                    // requireUnconsumed = false lets a press start a recording
                                    // even if another handler has already consumed the down event.
                                    val down = awaitFirstDown(requireUnconsumed = false)
                                    emojis = false
                                    slide = 0f
                                    // Recording is requested on touch down, before any movement,
                                    // so even a quick tap starts and then finishes a recording.
                                    onStartVoice()
                                    // Drag left to discard, drag up to lock and record on.
                                    var rise = 0f
                                    try {
                                        // The loop runs while the same pointer stays pressed and
                                        // neither threshold is crossed; with cancelAt 240 px, a
                                        // drag to -250 px leaves the loop and is treated as a
                                        // cancel.
                                        do {
                                            val changes = awaitPointerEvent().changes
                                            // Only the pointer that started the hold is followed;
                                            // other fingers on the button are ignored.
                                            val moved = changes.firstOrNull { it.id == down.id }
                                            if (moved != null) {
                                                // Right-hand drags clamp to 0 and downward drags
                                                // give a rise of 0, so only left and up movements
                                                // count.
                                                slide = (moved.position.x - down.position.x).coerceAtMost(0f)
                                                rise = (down.position.y - moved.position.y).coerceAtLeast(0f)
                                            }
                                        } while (changes.any { it.id == down.id && it.pressed }
                                            && slide > -cancelAt && rise < lockAt)
                                    } catch (e: CancellationException) {
                                        // The handler went mid-hold (the draft was filled, or
                                        // sending changed): the recording is discarded, not left
                                        // running with no control to end it.
                                        slide = 0f
                                        // Discards the recording and then rethrows, so the
                                        // coroutine's cancellation still goes through.
                                        onFinishVoice(false)
                                        throw e
                                    }
                                    when {
                                        // Lock is checked first, so a move that crosses both
                                        // thresholds in one event locks rather than cancels; a
                                        // release inside both thresholds sends.
                                        rise >= lockAt -> locked = true   // slid up: stay recording, now hands-free
                                        slide <= -cancelAt -> onFinishVoice(false)
                                        else -> onFinishVoice(true)
                                    }
                                    // Resetting the offset brings the button back to its resting
                                    // place after every gesture.
                                    slide = 0f
                                }
                            }
                        },
                    )
                    // While held, the button grows and follows the finger sideways.
                    .graphicsLayer {
                        // Scale and translation are drawing-only changes, so the button follows
                        // the finger without relaying out the row.
                        val scale = if (held) HELD_SCALE else 1f
                        scaleX = scale
                        scaleY = scale
                        translationX = slide
                    }
                    .size(50.dp).clip(CircleShape)
                    .background(if (sending) Yellow.copy(alpha = 0.5f) else Yellow),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (hasText) Icons.AutoMirrored.Filled.Send else CourierIcons.mic,
                    stringResource(if (hasText) R.string.send else R.string.record_voice),
                    modifier = Modifier.size(24.dp),
                    tint = OnYellow,
                )
            }
            }
        }
        // The bot's keys, while shown and the emoji panel is closed.
        if (keys && botKeyboard != null && !emojis) {
            // A one-time keyboard hides its keys after any key is pressed; the key is still passed
            // on.
            ReplyKeyboardPanel(botKeyboard) { key ->
                if (botKeyboard.oneTime) keys = false
                onBotKey(key)
            }
        }
        if (emojis) {
            // The factory runs once, so the picker and its listener are created a single time;
            // picks go through insert, which uses the current selection.
            AndroidView(
                factory = { ctx ->
                    EmojiPickerView(ctx).apply {
                        setOnEmojiPickedListener { picked ->
                            // At the caret, not the end.
                            insert(picked.emoji)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(EMOJI_PANEL_HEIGHT.dp),
            )
        }
    }
}

/** The emoji panel's height, in dp. */
private const val EMOJI_PANEL_HEIGHT = 300

/** Drag up to lock the recording. */
@Composable
private fun LockHint() {
    // Shown above the mic only while a hold is live, as a hint that dragging up locks the
    // recording.
    Column(
        Modifier.padding(bottom = 18.dp).clip(RoundedCornerShape(20.dp)).background(Field).padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Lock, stringResource(R.string.slide_to_lock), modifier = Modifier.size(18.dp), tint = Muted)
        Icon(Icons.Default.KeyboardArrowUp, null, modifier = Modifier.size(18.dp), tint = Muted)
    }
}

/** What the composer turns into while the mic is held: a dot, the clock ticking, and "slide to cancel". */
@Composable
private fun HoldingStrip(since: Long, slideFraction: Float) {
    // The elapsed time is the wall clock minus since, so since must be a System.currentTimeMillis
    // value; the loop refreshes it every 250 ms until since changes or the strip leaves.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(since) {
        while (true) { now = System.currentTimeMillis(); delay(250) }
    }
    val pulse = rememberInfiniteTransition(label = "dot")
    // The dot's alpha swings from 1 to 0.25 over 600 ms and back again, for as long as the strip
    // is shown.
    val fade by pulse.animateFloat(1f, 0.25f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "dot")
    Row(
        Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).graphicsLayer { alpha = fade }.background(Danger, CircleShape))
        Spacer(Modifier.width(10.dp))
        Text(duration(now - since), color = Ink, fontSize = 16.sp)
        Spacer(Modifier.weight(1f))
        // The cancel prompt rides left and fades as the finger approaches the release point.
        Text(
            stringResource(R.string.slide_to_cancel),
            color = Muted, fontSize = 14.sp,
            modifier = Modifier.graphicsLayer {
                // The fraction is clamped to -1..0; at -0.5 the prompt moves 30 dp left at half
                // alpha, and at -1 it is 60 dp left and fully transparent.
                translationX = (slideFraction.coerceIn(-1f, 0f)) * 60.dp.toPx()
                alpha = 1f + slideFraction.coerceIn(-1f, 0f)
            },
        )
    }
}

/** The strip shown once a voice note is locked to record hands-free: it sends or throws away. */
@Composable
private fun RecordingBar(since: Long, onFinishVoice: (Boolean) -> Unit) {
    // Same ticking clock as the holding strip, restarted whenever since changes.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(since) {
        while (true) { now = System.currentTimeMillis(); delay(250) }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // false discards the recording and true sends it, matching how Composer finishes a hold.
        IconButton(onClick = { onFinishVoice(false) }) { Icon(Icons.Default.Close, null, tint = Muted) }
        Box(Modifier.size(8.dp).background(Danger, CircleShape))
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.recording, duration(now - since)), color = Ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
        IconButton(onClick = { onFinishVoice(true) }) { Icon(Icons.AutoMirrored.Filled.Send, null, tint = Muted) }
    }
}

/**
 * Shows a photo full-screen — tap anywhere to dismiss.
 */
@Composable
fun PhotoViewer(url: String, imageLoader: ImageLoader, onClose: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog fill the screen; Back and any tap on the
    // black box both close it.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = url,
                contentDescription = stringResource(R.string.preview_photo),
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * label is a string resource id; the icon has no description of its own because the text below
 * names the action.
 */
@Composable
private fun AttachAction(icon: ImageVector, label: Int, onClick: () -> Unit) {
    Column(
        Modifier.clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, modifier = Modifier.size(26.dp), tint = Yellow)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(label), color = Ink, fontSize = 12.sp)
    }
}
