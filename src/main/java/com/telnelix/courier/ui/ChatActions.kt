/*
 * Hands chat content to the system: plain text to the clipboard, cached files to the share sheet,
 * coordinates to a map app, and a photo or the phone's position back to the caller. The two
 * suspend functions do their work off the caller's thread and turn every failure into null, so
 * callers only need a null check. Files are exposed through a FileProvider whose authority is the
 * package name plus ".files". Photos are read from the content resolver three times (size, pixels,
 * EXIF), because each read consumes its stream.
 */
package com.telnelix.courier.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.location.LocationManagerCompat
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// What a chat hands to the system: the clipboard, the share sheet, the map, the camera's photo and
// the phone's position.

/** Puts [text] on the clipboard. */
fun copyText(context: Context, text: String) {
    // Without a clipboard service the call does nothing.
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("Courier", text))
}

/** Shares a file of the app's cache or files through the share sheet. */
fun Context.sharePath(path: String, mime: String) {
    // The path must lie under a root configured for that provider; otherwise getUriForFile throws
    // and nothing is shared.
    val uri = FileProvider.getUriForFile(this, "$packageName.files", File(path))
    val send = Intent(Intent.ACTION_SEND)
        .setType(mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        // NEW_TASK lets a context that isn't an activity start the chooser; when no activity can
        // take the intent, the exception is swallowed and nothing happens.
        startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
    }
}

/** Opens a point in whatever map app the phone has. */
fun openMap(context: Context, lat: Double, lng: Double) {
    // The coordinates go in both the authority and the q query so map apps drop a pin; for example
    // 52.5 and 13.4 give "geo:52.5,13.4?q=52.5,13.4".
    val geo = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, geo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
    }
}

/** The longest side of a photo as sent. */
private const val PHOTO_SIDE = 1600

/**
 * A picked or taken photo as JPEG bytes: turned upright by its EXIF orientation and scaled down to
 * at most [PHOTO_SIDE] pixels a side. Null when the photo cannot be read.
 */
suspend fun preparePhoto(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    // Any exception while reading, decoding or compressing ends here as null.
    runCatching {
        val resolver = context.contentResolver
        // This first pass fills only outWidth and outHeight; no pixels are decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Halving while both sides stay above the limit keeps the decode small.
        var sample = 1
        // An 8000×6000 photo gives sample 2: halving once leaves 4000×3000, both at least 1600,
        // but halving again leaves 1500 on the short side. A 4000×3000 photo keeps sample 1,
        // because 3000/2 is below 1600.
        while (bounds.outWidth / (sample * 2) >= PHOTO_SIDE && bounds.outHeight / (sample * 2) >= PHOTO_SIDE) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@runCatching null
        // rotationDegrees is 0, 90, 180 or 270; a stream that cannot be opened counts as 0.
        val degrees = resolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
        // Capped at 1 so small photos are never enlarged; the 4000×3000 decode from the example
        // gets 1600/4000 = 0.4 and ends at 1600×1200.
        val scale = minOf(1f, PHOTO_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
        // Scaling is applied before rotating, so the limit holds for the longer side whichever way
        // the photo ends up.
        val matrix = Matrix().apply { postScale(scale, scale); postRotate(degrees.toFloat()) }
        // Only when scaling or rotation is needed is a new bitmap made; otherwise the decode is
        // compressed as it is.
        val upright = if (scale < 1f || degrees != 0) {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        } else {
            decoded
        }
        // JPEG quality 85.
        ByteArrayOutputStream().also { upright.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }.getOrNull()
}

/** How long a fresh fix is waited for when the phone knows no recent position. */
private const val FIX_WAIT_MS = 15_000L

/**
 * Where the phone is: the newest position any provider knows, else one fresh fix. Null without a
 * permission, a provider or a fix in time.
 */
suspend fun currentLocation(context: Context): Location? {
    // Without a location service there is no position.
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    // Only enabled providers are listed; a failure here leaves the list empty, and the function
    // returns null.
    val providers = runCatching { manager.getProviders(true) }.getOrDefault(emptyList())
    // Each lookup is wrapped on its own, so a provider that throws (for example without
    // permission) is skipped. The remaining fixes are compared by their time and the newest wins,
    // whatever its accuracy.
    val known = providers.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
    if (known != null) return known
    // The passive provider only passes on fixes that others request, so it is never asked for a
    // fresh one.
    val provider = providers.firstOrNull { it != LocationManager.PASSIVE_PROVIDER } ?: return null
    // When the timeout fires, the coroutine is cancelled and the handler below cancels the
    // request; the result is then null.
    return withTimeoutOrNull(FIX_WAIT_MS) {
        suspendCancellableCoroutine { done ->
            val signal = CancellationSignal()
            done.invokeOnCancellation { signal.cancel() }
            // The callback runs on the main thread and may itself deliver null; a call that throws
            // resumes with null at once.
            runCatching {
                LocationManagerCompat.getCurrentLocation(
                    manager, provider, signal, ContextCompat.getMainExecutor(context),
                ) { done.resume(it) }
            }.onFailure { done.resume(null) }
        }
    }
}
