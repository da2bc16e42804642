/*
 * Checks a remote JSON manifest for a newer build, records it in shared preferences, notifies the
 * user, and downloads the APK through DownloadManager. Launch checks and on-demand checks both go
 * through fetch on one shared single-thread executor, so their network and hashing work runs one
 * task at a time. enqueueDownload saves the download id and expected hash, which
 * onDownloadComplete needs in order to recognise its download and compare the SHA-256 of the
 * finished file. Only after SafeInstaller.prepare accepts the file does it save the verified id
 * and name, which promptInstall requires before calling SafeInstaller.request.
 */
package com.daldemex.app

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object AppUpdater {
    private const val MANIFEST = "https://updates.example/updates/latest.json"
    private const val PREFS = "callme_updater"
    private const val DOWNLOAD_ID = "download_id"
    private const val FILE_URL = "update_apk_url"
    /**
     * Written by both checkBackground and enqueueDownload; onDownloadComplete reads it only when
     * "download_sha" is absent.
     */
    private const val SHA = "expected_sha"
    private const val CHANNEL_ID = "callme_updates"
    /**
     * Work submitted here runs off the caller's thread, one task after another.
     */
    private val background = Executors.newSingleThreadExecutor()

    data class Release(val code: Long, val name: String, val url: String, val sha: String, val notes: String)

    private fun currentVersion(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // On API 28 and above the full long code is read; older versions widen the int
        // versionCode.
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * Returns null on a non-200 response, a body over 8,192 chars, a versionCode of zero or less,
     * a URL rejected by UpdateUrlPolicy.allowed, or a hash that is not 64 hex digits; network and
     * JSON exceptions are not caught here and reach the caller.
     */
    private fun fetch(): Release? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(MANIFEST).openConnection() as HttpURLConnection).apply {
                connectTimeout = 7_000
                readTimeout = 7_000
                // With redirects off, a 3xx reply keeps its own status code and fails the HTTP_OK
                // check.
                instanceFollowRedirects = false
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                useCaches = false
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // Reads one char past the limit so an oversized manifest can be rejected below.
            val body = connection.inputStream.bufferedReader().use { reader ->
                val limit = 8_192
                val buffer = CharArray(limit + 1)
                var count = 0
                while (count < buffer.size) {
                    val read = reader.read(buffer, count, buffer.size - count)
                    if (read == -1) break
                    count += read
                }
                String(buffer, 0, count)
            }
            // A body of exactly 8,192 chars passes; if 8,193 were read, the manifest is dropped.
            if (body.length > 8_192) return null
            val json = JSONObject(body)
            val code = json.optLong("versionCode", 0L)
            val apkUrl = json.optString("apkUrl", "").trim()
            // Lowercasing first lets an uppercase hash pass the regex below.
            val sha = json.optString("sha256", "").lowercase(Locale.ROOT)
            if (code <= 0 || !UpdateUrlPolicy.allowed(apkUrl)) return null
            if (!sha.matches(Regex("[a-f0-9]{64}"))) return null
            // The name is cut to 80 chars and the notes to 2,000, with a default text when "notes"
            // is missing.
            Release(code, json.optString("versionName", "").take(80), apkUrl, sha,
                json.optString("notes", "Correcciones y mejoras de Call-Me").take(2_000))
        } finally {
            // Runs on every exit path, including the early null returns and thrown exceptions.
            connection?.disconnect()
        }
    }

    fun checkOnLaunch(context: Context) {
        // The application context is passed so the queued task keeps no reference to an Activity.
        val app = context.applicationContext
        background.execute { checkBackground(app) }
    }

    fun schedule(context: Context) {
        // Runs every 12 hours and only with a connected network; KEEP leaves an already enqueued
        // job of this unique name untouched, so calling this on each launch does not restart the
        // period.
        val request = PeriodicWorkRequest.Builder(PeriodicUpdateWorker::class.java, 12, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork("callme_update_watch", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private fun notifyUpdate(context: Context, release: Release) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
            "Actualizaciones de Call-Me", NotificationManager.IMPORTANCE_DEFAULT))
        // On API 33+ without the permission the method returns after creating the channel, and
        // nothing is posted.
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_updates", true)
        }
        // Fixed request code 390 and notification id 391 mean a later release's notification
        // replaces the earlier one, with FLAG_UPDATE_CURRENT refreshing the intent.
        val pending = PendingIntent.getActivity(context, 390, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_callme_notify)
            .setLargeIcon(RatingArtwork.notificationBadge(context))
            .setContentTitle("✦ Nueva versión de Call-Me")
            .setContentText("Versión ${release.name} disponible · Toca para actualizar")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Call-Me ${release.name} ya está disponible. Toca para descargarla y confirma la instalación en Android."))
            .setContentIntent(pending).setAutoCancel(true)
            .setColor(GraphicStyle.selected(context).accent)
            .build()
        manager.notify(391, notification)
    }

    /**
     * Returns false when any step throws, including the DownloadManager enqueue; the timestamp in
     * the file name keeps repeated downloads of one version from sharing a name.
     */
    private fun enqueueDownload(context: Context, release: Release): Boolean {
        return try {
            val request = DownloadManager.Request(Uri.parse(release.url))
                .setTitle("Call-Me ${release.name}")
                .setDescription("Actualización oficial de Call-Me")
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(true).setAllowedOverRoaming(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                    "callme-update-${release.code}-${System.currentTimeMillis()}.apk")
            val id = context.getSystemService(DownloadManager::class.java).enqueue(request)
            // The id lets onDownloadComplete ignore other downloads, queued_code stops
            // checkBackground from queueing the same version twice, and download_sha pins the hash
            // to this download even if a later check overwrites SHA.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(DOWNLOAD_ID, id)
                .putString(SHA, release.sha)
                .putLong("queued_code", release.code)
                .putString("download_sha", release.sha)
                .apply()
            true
        } catch (_: Exception) { false }
    }

    fun checkBackground(context: Context) {
        // Any exception from fetch or the steps below ends the check silently.
        try {
            val release = fetch() ?: return
            // A release with a code equal to or below the installed one is ignored.
            if (release.code <= currentVersion(context)) return
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.edit().putLong("available_code", release.code).putString("available_name", release.name)
                .putString(FILE_URL, release.url).putString(SHA, release.sha)
                .putString("available_notes", release.notes).apply()
            // auto_download counts as true when never set; with queued_code 42 and a release code
            // of 42 no second download starts.
            if (prefs.getBoolean("auto_download", true) &&
                prefs.getLong("queued_code", -1L) != release.code) {
                enqueueDownload(context, release)
            }
            // last_notified limits notifications to one per version code, so repeated 12-hour
            // checks of the same release stay quiet.
            if (prefs.getLong("last_notified", 0L) != release.code) {
                notifyUpdate(context, release)
                prefs.edit().putLong("last_notified", release.code).apply()
            }
        } catch (_: Exception) {}
    }

    fun checkNow(activity: Activity) {
        Toast.makeText(activity, "Comprobando actualizaciones…", Toast.LENGTH_SHORT).show()
        // The Activity is held until fetch returns, so the guard below checks it is still alive
        // before showing any dialog.
        background.execute {
            val release = try { fetch() } catch (_: Exception) { null }
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (release == null) {
                    AlertDialog.Builder(activity)
                        .setTitle("Actualizaciones de Call-Me")
                        .setMessage("No se pudo comprobar la versión. Revisa tu conexión e inténtalo de nuevo; no se instalará ningún archivo sin verificar.")
                        .setPositiveButton("Entendido", null).show()
                    return@runOnUiThread
                }
                if (release.code <= currentVersion(activity)) {
                    AlertDialog.Builder(activity).setTitle("Call-Me está al día")
                        .setMessage("No hay una versión más reciente disponible en el servidor.")
                        .setPositiveButton("Cerrar", null).show()
                } else showDownloadDialog(activity, release)
            }
        }
    }

    /**
     * Unlike checkBackground, the positive button enqueues regardless of auto_download or
     * queued_code.
     */
    private fun showDownloadDialog(activity: Activity, release: Release) {
        AlertDialog.Builder(activity)
            .setTitle("¡Call-Me ${release.name} disponible!")
            .setMessage("${release.notes}\n\nDescargaremos la APK firmada con la clave permanente. Android te pedirá confirmar la instalación; conservará tus datos si la firma coincide.")
            .setNegativeButton("Más tarde", null)
            .setPositiveButton("Descargar actualización") { _, _ ->
                if (enqueueDownload(activity, release)) {
                    Toast.makeText(activity, "Descargando actualización. Android te avisará para instalarla.", Toast.LENGTH_LONG).show()
                } else Toast.makeText(activity, "No se pudo iniciar la descarga.", Toast.LENGTH_LONG).show()
            }.show()
    }

    fun onDownloadComplete(context: Context, downloadId: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The id check runs on the calling thread; only a download matching the stored id reaches
        // the executor.
        if (prefs.getLong(DOWNLOAD_ID, -1L) != downloadId) return
        background.execute {
        val manager = context.getSystemService(DownloadManager::class.java)
        val query = DownloadManager.Query().setFilterById(downloadId)
        // completed is true only when the cursor is non-null, has a row, and its status is
        // successful; use closes the cursor.
        val completed = manager.query(query)?.use { cursor ->
            cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(
                DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
        } == true
        if (!completed) return@execute
        val uri = manager.getUriForDownloadedFile(downloadId) ?: return@execute
        // Prefers the hash saved with this download, then the last fetched one, then an empty
        // string.
        val expected = prefs.getString("download_sha", null) ?: prefs.getString(SHA, "") ?: ""
        // Reads in 16 KB chunks; a null stream or a read error stops here without removing the
        // download.
        val digest = try {
            MessageDigest.getInstance("SHA-256").also { sha ->
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count <= 0) break
                        sha.update(buffer, 0, count)
                    }
                } ?: return@execute
            }.digest()
        } catch (_: Exception) { return@execute }
        // Each byte becomes two lowercase hex digits, so 32 digest bytes give the same 64-char
        // form fetch accepts.
        val actual = digest.joinToString("") { "%02x".format(it) }
        // On a mismatch the download is removed from DownloadManager and no install notification
        // is posted.
        if (!actual.equals(expected, ignoreCase = true)) {
            manager.remove(downloadId)
            return@execute
        }
        val verified = try {
            // Receives the download uri, the expected hash and the queued version code; if it
            // throws, the download is removed.
            SafeInstaller.prepare(
                context,
                uri,
                expected,
                prefs.getLong("queued_code", -1L)
            )
        } catch (_: Exception) {
            manager.remove(downloadId)
            return@execute
        }
        // These two values are exactly what promptInstall checks before it will install.
        prefs.edit()
            .putString("verified_name", verified.name)
            .putLong("verified_id", downloadId)
            .apply()
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // Same channel id as notifyUpdate; Android keeps the importance set when the channel was
        // first created.
        notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
            "Actualizaciones de Call-Me", NotificationManager.IMPORTANCE_HIGH))
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return@execute
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("install_download_id", downloadId)
        }
        // Request code 393 and notification id 392 differ from the update notice's, so both can be
        // shown at once.
        val pending = PendingIntent.getActivity(context, 393, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        notificationManager.notify(392, NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_callme_notify).setContentTitle("Actualización descargada")
            .setContentText("Toca para instalar Call-Me con Android.")
            .setContentIntent(pending).setAutoCancel(true).build())
        }
    }

    fun promptInstall(activity: Activity, downloadId: Long) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only the download id last accepted by SafeInstaller.prepare is installable.
        if (prefs.getLong("verified_id", -1L) != downloadId) return
        val name = prefs.getString("verified_name", "") ?: ""
        // The name must be "update-", then lowercase hex and hyphens, then ".apk";
        // "update-3f2a-9c.apk" passes, while any name with a slash or extra dot fails.
        if (!name.matches(Regex("update-[a-f0-9-]+\\.apk"))) return
        SafeInstaller.request(activity, File(activity.filesDir, "verified-updates/$name"))
    }
}
