/*
 * Launches MainActivity as the launcher would and checks the home screen: the wallet, pending-call
 * and manual-rating counts, its custom views, the permission request, the notification channel and
 * the scheduled update work. The @Before reset matters for the last check, since WorkManager's
 * instance would otherwise carry over from an earlier test.
 */
package com.daldemex.app

import android.Manifest
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.daldemex.app.Harness.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun fresh() = Harness.fresh()

    @Test
    fun launcherOpensHomeWithWalletPendingCallsAndActions() {
        Harness.prefs("ratings").edit().putInt("wallet_balance", 35).commit()
        CallRewards.record(app, System.currentTimeMillis(), 42, "saliente")
        val activity = Harness.launch()
        val texts = Harness.texts(activity)
        assertTrue(texts.contains("💰 35 monedas"))
        assertTrue(texts.contains("📞 Llamadas pendientes de valorar: 1"))
        // No manual rating has been saved today, so both daily ones remain.
        assertTrue(texts.contains("✍️ Valoraciones manuales hoy: 2 de 2"))
        val views = Harness.views(activity.window.decorView)
        assertEquals(1, views.count { it is ScenicBackdropView })
        assertEquals(3, views.count { it is HomeActionIconView })
        assertEquals(1, views.count { it is FindMePromoView })
        // A redraw of the promo matches its first frame.
        val promo = views.filterIsInstance<FindMePromoView>().single().apply { layout(0, 0, 360, 320) }
        val frames = List(2) { Bitmap.createBitmap(360, 320, Bitmap.Config.ARGB_8888).also { promo.draw(Canvas(it)) } }
        // Two draws of the same view must give identical pixels, so its drawing does not change
        // between frames on its own.
        assertTrue(frames[0].sameAs(frames[1]))
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("ratings"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("callme_update_watch").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun actionsOpenTheirScreensAndBackReturnsHome() {
        val activity = Harness.launch()
        for ((action, title) in listOf("Historial" to "Historial", "Estadísticas" to "Estadísticas", "Valorar" to "Llamadas por valorar")) {
            Harness.click(activity, action)
            assertTrue(Harness.texts(activity).containsAll(listOf(title, "← Volver")))
            // Back must leave the sub-screen, which the missing back link shows.
            @Suppress("DEPRECATION") activity.onBackPressed()
            assertFalse(Harness.texts(activity).contains("← Volver"))
        }
        // The open_rating extra opens the pending-call list straight away.
        assertTrue(Harness.texts(Harness.launch { putExtra("open_rating", true) }).contains("Llamadas por valorar"))
    }
}
