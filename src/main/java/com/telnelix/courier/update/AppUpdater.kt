/*
 * Checks for, downloads and installs a newer build of the app. latest reads the release metadata.
 * download streams the APK into the cache directory while hashing it. install writes that file
 * into a PackageInstaller session and commits it, with the result reported as a broadcast.
 * canInstall and installPermissionIntent let a caller get the right to install first.
 */
package com.telnelix.courier.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The in-app update: the latest release from the server (GET /courier/app/release, enveloped,
 * no auth), its download from `baseUrl + downloadPath` checked by size and SHA-256, and the
 * install through [PackageInstaller], whose outcome comes back to [InstallStatusReceiver].
 */
class AppUpdater(private val context: Context, private val baseUrl: String) {
    /**
     * One client per updater, shared by the release check and the download.
     */
    private val http = OkHttpClient()
    /**
     * Unknown keys are skipped, so extra release fields do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun latest(): AppRelease = withContext(Dispatchers.IO) {
        // A trailing slash on baseUrl is dropped so the path does not get a double slash.
        http.newCall(Request.Builder().url(baseUrl.trimEnd('/') + "/courier/app/release").build()).execute().use { response ->
            val root = runCatching { json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject }.getOrNull()
            // A body that does not parse becomes null and fails here, as does a non-2xx response.
            // The success field must read true, whether sent as a boolean or a string.
            if (!response.isSuccessful || root?.get("success")?.jsonPrimitive?.content != "true") {
                throw IOException("Release check failed (${response.code})")
            }
            // A missing data field is decoded from an empty object, which succeeds only if every
            // AppRelease field has a default.
            json.decodeFromJsonElement(AppRelease.serializer(), root["data"] ?: JsonObject(emptyMap()))
        }
    }

    /** Download the release's APK, reporting the fraction done; throws unless size and SHA-256 match. */
    suspend fun download(release: AppRelease, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        // The file is named by versionCode, so a retry of the same release overwrites the earlier
        // file.
        val apk = File(context.cacheDir, "update-${release.versionCode}.apk")
        http.newCall(Request.Builder().url(baseUrl.trimEnd('/') + release.downloadPath).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) throw IOException("Download failed (${response.code})")
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            body.byteStream().use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        // Progress is reported per chunk, and only when size is positive. For
                        // example, 65536 of 200000 bytes gives about 0.33, and bytes beyond size
                        // cap at 1.
                        if (release.size > 0) onProgress((done.toFloat() / release.size).coerceAtMost(1f))
                    }
                }
            }
            // Both the length and the hash must match. On a mismatch the file is deleted before
            // throwing, so no unchecked APK is left behind.
            if (done != release.size || !hex(digest.digest()).equals(release.sha256, ignoreCase = true)) {
                apk.delete()
                throw IOException("The download does not match the release")
            }
        }
        apk
    }

    /**
     * Below API 26 there is no per-app install permission, so this is true there.
     */
    fun canInstall(): Boolean = Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()

    /** The system screen that lets this app install packages. */
    fun installPermissionIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Hand [apk] to the installer; its outcome arrives through [InstallOutcomes]. */
    suspend fun install(apk: File) = withContext(Dispatchers.IO) {
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("courier.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(output)
                }
            }
            // Mutable: the installer fills in the status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            // The session id is used as the request code, so each session gets its own
            // PendingIntent rather than updating an earlier one.
            val status = PendingIntent.getBroadcast(context, id, Intent(context, InstallStatusReceiver::class.java), flags)
            // Commit returns at once. The outcome arrives later at InstallStatusReceiver, and use
            // then closes this handle.
            session.commit(status.intentSender)
        }
    }
}
