/*
 * Runs the app's update flow against the UpdateServer stub: a manifest check, a DownloadManager
 * download that Harness.completeDownload finishes, hash verification into verified-updates, and
 * the install intent. State passes between the steps through the callme_updater preferences, where
 * available_code, download_id, queued_code, verified_id and verified_name are written by one step
 * and read by the next. Much of this work runs on the app's own threads, so tests wait with
 * Harness.waitUntil instead of asserting right after an action.
 */
package com.daldemex.app

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import androidx.work.WorkManager
import com.daldemex.app.Harness.app
import com.daldemex.stubs.UpdateServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * These are getters, so each access reaches the current app's preferences and system services.
     */
    private val updater get() = Harness.prefs("callme_updater")
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Resets the WorkManager and FileProvider statics and grants both permissions before each
     * test.
     */
    @Before
    fun fresh() {
        Harness.fresh()
        Harness.grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE)
    }

    private fun dialogTitle(): String {
        Harness.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Resetting the dialog shadow means a later call waits for a new dialog instead of
        // returning this one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString().also { ShadowAlertDialog.reset() }
    }

    @Test
    fun manualCheckDownloadsVerifiesAndInstallsTheRelease() {
        UpdateServer(2).use {
            // With auto_download off, the check only records the offered version and starts no
            // download.
            updater.edit().putBoolean("auto_download", false).commit()
            val activity = Harness.launch()
            Harness.waitUntil { updater.getLong("available_code", 0) == 2L }
            assertEquals(0, downloads.requestCount)
            Harness.click(activity, "Ajustes")
            Harness.click(activity, "Buscar actualizaciones")
            Harness.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val offer = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("¡Call-Me 2.0 disponible!", shadowOf(offer).title)
            // Accepting the offer enqueues the download and saves its id.
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            val id = updater.getLong("download_id", -1)
            assertEquals("https://scoreapp.example/downloads/callme-2.apk", shadowOf(downloads.getRequest(id)).uri.toString())
            Harness.completeDownload(id)
            Harness.waitUntil { notifications.getNotification(392) != null }
            val verified = File(app.filesDir, "verified-updates/" + updater.getString("verified_name", ""))
            // The kept copy has the same hash as the release the stub serves.
            assertEquals(UpdateServer.sha256(it.apk), UpdateServer.sha256(verified.readBytes()))
            // With the install permission granted, opening the notification goes straight to the
            // package viewer rather than to Settings.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val open = shadowOf(notifications.getNotification(392).contentIntent).savedIntent
            val installer = Harness.launch { putExtras(open) }
            val install = shadowOf(installer).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The path uses the provider's name for the folder, with an underscore, while the
            // folder on disk uses a hyphen.
            assertEquals("/verified_updates/${verified.name}", install.data!!.path)
        }
    }

    @Test
    fun periodicWorkerChecksThroughWorkManagerWhenTheNetworkIsUp() {
        UpdateServer(2).use { server ->
            AppUpdater.schedule(app)
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("callme_update_watch").get().single()
            assertEquals(TimeUnit.HOURS.toMillis(12), work.periodicityInfo!!.repeatIntervalMillis)
            // Android reports a validated network, which meets the worker's constraint.
            val manager = app.getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Waits until WorkManager has registered its network callback; until then there is
            // nothing to deliver the capabilities to.
            Harness.waitUntil { shadowOf(manager).networkCallbacks.isNotEmpty() }
            shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, capabilities) }
            // Notification 391 appearing shows that the worker ran; the download it queued is
            // checked below.
            Harness.waitUntil { notifications.getNotification(391) != null }
            assertEquals(2L, updater.getLong("queued_code", 0))
            assertEquals("https://scoreapp.example/downloads/${server.apkName}", shadowOf(downloads.getRequest(updater.getLong("download_id", -1))).uri.toString())
        }
    }

    @Test
    fun manifestsThatAreRefusedOrNotNewerAreIgnored() {
        UpdateServer(2).use { server ->
            val good = server.manifest
            // Two manifests that must be refused: one points outside the downloads path, and one
            // has a sha256 that is not a full hash.
            for (broken in listOf(good.replace("https://scoreapp.example/downloads/", "https://scoreapp.example/otros/"),
                good.replace(Regex(""""sha256":"[0-9a-f]+""""), """"sha256":"abc""""))) {
                server.manifest = broken
                AppUpdater.checkBackground(app)
                assertEquals(0L, updater.getLong("available_code", 0))
            }
            val activity = Harness.launch()
            Harness.click(activity, "Ajustes")
            Harness.click(activity, "Buscar actualizaciones")
            // After the refused manifests, the manual check answers with the general updates
            // title, not an offer.
            assertEquals("Actualizaciones de Call-Me", dialogTitle())
        }
        // A release with code 1 must count as not newer, so nothing is recorded or downloaded.
        UpdateServer(1).use {
            AppUpdater.checkBackground(app)
            assertEquals(0L, updater.getLong("available_code", 0))
            assertEquals(0, downloads.requestCount)
            val activity = Harness.launch()
            Harness.click(activity, "Ajustes")
            Harness.click(activity, "Buscar actualizaciones")
            assertEquals("Call-Me está al día", dialogTitle())
        }
    }

    @Test
    fun tamperedDownloadIsRemovedAndNeverOffered() {
        UpdateServer(2).use { server ->
            server.download = server.apk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
            AppUpdater.checkBackground(app)
            val id = updater.getLong("download_id", -1)
            Harness.completeDownload(id)
            // The failed verification removes the download itself.
            Harness.waitUntil { downloads.getRequest(id) == null }
            assertEquals(-1L, updater.getLong("verified_id", -1))
            assertNull(notifications.getNotification(392))
        }
    }

    @Test
    fun installerRefusesOtherApksAndUnverifiedIds() {
        val apk = File(app.cacheDir, "other.apk")
        // First a foreign package with the right code, then the app's own package with a code
        // other than expected. The hash is correct both times, so only the package or the code can
        // cause the refusal.
        for ((packageName, code, expected) in listOf(Triple("com.example.other", 2L, 2L), Triple("com.daldemex.app", 2L, 3L))) {
            apk.writeBytes(UpdateServer.buildApk(packageName, code))
            val refused = runCatching { SafeInstaller.prepare(app, Uri.fromFile(apk), UpdateServer.sha256(apk.readBytes()), expected) }
            assertTrue(refused.isFailure)
        }
        // A hash of the right length that does not match the file is refused too.
        assertTrue(runCatching { SafeInstaller.prepare(app, Uri.fromFile(apk), "0".repeat(64), 2) }.isFailure)
        // Refused files leave nothing behind in verified-updates.
        assertEquals(0, File(app.filesDir, "verified-updates").list()!!.size)
        // The file now holds the app's own package at code 2, which passes.
        val verified = SafeInstaller.prepare(app, Uri.fromFile(apk), UpdateServer.sha256(apk.readBytes()), 2)
        updater.edit().putLong("verified_id", 5).putString("verified_name", verified.name).commit()
        // An install id other than the stored verified_id starts nothing.
        assertNull(shadowOf(Harness.launch { putExtra("install_download_id", 77L) }).nextStartedActivity)
        // Without the install permission, Android's unknown-sources setting opens first.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val settings = shadowOf(Harness.launch { putExtra("install_download_id", 5L) }).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    }

    @Test
    fun playCheckIsSilentAtStartAndAnswersTheManualCheck() {
        val activity = Harness.launch()
        // Gives start-up work about half a second to run, then checks that it showed no dialog.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        Harness.click(activity, "Ajustes")
        Harness.click(activity, "Buscar en Google Play")
        assertEquals("Actualizaciones de Call-Me", dialogTitle())
    }
}
