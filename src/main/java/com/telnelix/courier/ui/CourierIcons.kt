package com.telnelix.courier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.ui.graphics.vector.ImageVector

/** Every icon the app draws, from the Material icon sets. */
object CourierIcons {
    val chatAdd: ImageVector get() = Icons.Outlined.AddComment
    val chats: ImageVector get() = Icons.AutoMirrored.Filled.Chat
    val servers: ImageVector get() = Icons.Filled.Dns
    val bot: ImageVector get() = Icons.Filled.SmartToy
    val Verified: ImageVector get() = Icons.Filled.Verified
    val Tick: ImageVector get() = Icons.Filled.Check
    val DoubleTick: ImageVector get() = Icons.Filled.DoneAll
    val Apps: ImageVector get() = Icons.Filled.Apps
    val Close: ImageVector get() = Icons.Filled.Close
    val Link: ImageVector get() = Icons.Filled.Link
    @get:JvmName("getLinkSmall") val link: ImageVector get() = Icons.Filled.Link
    val Pin: ImageVector get() = Icons.Filled.PushPin
    val attach: ImageVector get() = Icons.Filled.AttachFile
    val back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val botKeys: ImageVector get() = Icons.Filled.ViewModule
    val callEnd: ImageVector get() = Icons.Filled.CallEnd
    val camera: ImageVector get() = Icons.Filled.PhotoCamera
    val gallery: ImageVector get() = Icons.Filled.Photo
    val gift: ImageVector get() = Icons.Filled.CardGiftcard
    val keyboard: ImageVector get() = Icons.Filled.Keyboard
    val menu: ImageVector get() = Icons.Filled.Menu
    val mic: ImageVector get() = Icons.Filled.Mic
    val micOff: ImageVector get() = Icons.Filled.MicOff
    val openOut: ImageVector get() = Icons.AutoMirrored.Filled.OpenInNew
    val personAdd: ImageVector get() = Icons.Filled.PersonAdd
    val poll: ImageVector get() = Icons.Filled.Poll
    val smile: ImageVector get() = Icons.Filled.EmojiEmotions
    val speaker: ImageVector get() = Icons.AutoMirrored.Filled.VolumeUp
}
