package com.daldemex.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.net.URL
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Drives the app as a user and Android would: the launcher, taps, fields and broadcasts. */
object Harness {
    val app get() = RuntimeEnvironment.getApplication()

    fun launch(extras: Intent.() -> Unit = {}): MainActivity {
        // This is the manifest's launcher intent. The `!!` fails the test if the package declares
        // no launcher entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
        // setup() takes the activity through create, start and resume, as a normal launch would.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * FileProvider's folders and WorkManager's instance stay in statics, which outlive the fresh
     * app of each test in the same JVM; a device starts both anew with its process.
     */
    fun fresh() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Both the default instance and the delegate are cleared, so WorkManager.getInstance never
        // returns the instance built for an earlier test.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
    }

    fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** A manual rating saved through CallRewards, as the form saves it. */
    fun rate(contact: String, stars: Int, mood: String = "Alegre", timestamp: Long = System.currentTimeMillis()) = JSONObject()
        .put("id", UUID.randomUUID().toString()).put("rating", stars).put("contact", contact).put("phone", "600000000")
        .put("review", "Reseña de $contact").put("mood", mood).put("date", "12/12/2026 10:00").put("timestamp", timestamp)
        .put("favorite", false).put("shared", false)
        .also { check(CallRewards.submitManual(app, it)) }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Depth-first, with the root included, so matches come back in on-screen tree order.
     */
    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /**
     * Matches the visible text or the contentDescription. It throws NoSuchElementException when no
     * view matches.
     */
    fun find(activity: Activity, text: String): View = views(activity.window.decorView).first {
        (it is TextView && it.text.toString() == text) || it.contentDescription == text
    }

    fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    fun click(activity: Activity, text: String) = tap(find(activity, text))

    /** Taps the control with the given text inside the card that shows the anchor text. */
    fun clickIn(activity: Activity, anchor: String, text: String) =
        tap(views(find(activity, anchor).parent as View).first { it is TextView && it.text.toString() == text })

    private fun tap(view: View) {
        view.performClick()
        // Runs what the click posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper()
    }

    /**
     * The first EditText with this hint, in tree order.
     */
    fun type(activity: Activity, hint: String, value: String) =
        views(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)

    /** Runs the main looper until the condition holds, for work that the app does on its own threads. */
    fun waitUntil(condition: () -> Boolean) {
        // Waits at most 20 seconds, then fails with the check's message.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "La condición no se cumplió a tiempo" }
            ShadowLooper.idleMainLooper()
            // The sleep gives the app's background threads time to progress between looper drains.
            Thread.sleep(50)
        }
    }

    /**
     * Android's part of a download: fetches the request's URL, stores the file, marks the download
     * successful, serves it under the content URI Android gives it, and sends the completion broadcast.
     */
    fun completeDownload(id: Long) {
        val manager = app.getSystemService(DownloadManager::class.java)
        val shadow = shadowOf(manager)
        val request = shadowOf(shadow.getRequest(id))
        val file = File(app.getExternalFilesDir(null), "download-$id.apk")
        // Fetches the request's URL over the network, so the update server has to be running.
        file.writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        val uri: Uri = ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        ShadowLooper.idleMainLooper()
    }
}
