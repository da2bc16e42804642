package com.daldemex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * Copies a finished download into private storage and checks the copy again before Android is
 * asked to install it, so the file that is installed is the file that was verified.
 */
object SafeInstaller {
    /**
     * Returns filesDir/verified-updates/update-<uuid>.apk; a copy whose SHA-256, package name or
     * version code does not match is deleted and the call throws.
     */
    fun prepare(context: Context, uri: Uri, expectedSha: String, versionCode: Long): File {
        val folder = File(context.filesDir, "verified-updates").apply { mkdirs() }
        val file = File(folder, "update-${UUID.randomUUID()}.apk")
        try {
            val sha = MessageDigest.getInstance("SHA-256")
            val input = context.contentResolver.openInputStream(uri) ?: error("No se pudo leer la descarga")
            input.use { source ->
                file.outputStream().use { target ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val count = source.read(buffer)
                        if (count <= 0) break
                        sha.update(buffer, 0, count)
                        target.write(buffer, 0, count)
                    }
                }
            }
            val actual = sha.digest().joinToString("") { "%02x".format(it) }
            check(expectedSha.isNotBlank() && actual.equals(expectedSha, ignoreCase = true)) { "La firma de la descarga no coincide" }
            val info = context.packageManager.getPackageArchiveInfo(file.path, 0) ?: error("El archivo no es una APK válida")
            val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            check(info.packageName == context.packageName) { "La APK es de otra aplicación" }
            check(code == versionCode) { "La versión de la APK no coincide" }
            return file
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    /** Without the permission to install packages, the unknown-sources setting opens first. */
    fun request(activity: Activity, file: File) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            return
        }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
