package com.telnelix.courier.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the bytes of a finished recording. */
internal suspend fun readRecordingBytes(file: File): ByteArray =
    withContext(Dispatchers.IO) { file.readBytes() }
