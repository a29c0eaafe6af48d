package com.telnelix.courier.ui

import androidx.compose.runtime.Composable
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.BotProfile

/** Shows the avatar of the bot described by [profile]. */
@Composable
fun BotAvatarContent(profile: BotProfile, model: ChatViewModel, graph: CourierGraph) =
    BotAvatar(profile.name, model.botPhotoUrl(profile), graph.imageLoader, 38)
