package com.telnelix.courier.ui

import com.telnelix.courier.data.Message
import java.io.File

/** Resolves a voice message to its file on disk. */
internal val voiceFileReference: suspend ChatViewModel.(Message) -> File = { message -> this.voiceFile(message) }
