package com.telnelix.courier.ui

import java.io.File

/** Writes the voice bytes to the given file. */
internal fun writeVoiceFile(file: File, bytes: ByteArray) = file.writeBytes(bytes)
