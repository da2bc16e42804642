/*
 * Drives the app through Robolectric the way a phone and its user would: it sends phone-state
 * broadcasts and taps views by their text, then checks what ends up in CallRewards, RatingStore,
 * the posted notifications and the screens. The phone helper turns a list of states into ordered
 * broadcasts, each delivered before the next. Tests change settings by committing straight into
 * the app's SharedPreferences, so the next broadcast or launch already reads the new values.
 */
package com.daldemex.app

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.telephony.TelephonyManager
import android.widget.CheckBox
import android.widget.EditText
import com.daldemex.app.Harness.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun permissions() = Harness.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)

    /** Phone states as Android broadcasts them; a call lasts a little over a second unless told. */
    private fun phone(vararg states: String, millis: Long = 1_100) = states.forEach { state ->
        if (state == TelephonyManager.EXTRA_STATE_IDLE) Thread.sleep(millis)
        // Only an idle state waits first, so the pause is the time between the previous state and
        // the end of the call. With the default 1,100 ms the first test expects a recorded length
        // of 1 second, and with 0 ms the call is not kept.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        // Delivers the broadcast before the next state is sent, so the receiver handles the states
        // one at a time and in order.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun answeredCallBecomesPendingWithNotificationThatOpensTheRating() {
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)
        val call = CallRewards.pending(app).single()
        assertEquals(1L, call.getLong("seconds"))
        assertEquals("entrante", call.getString("direction"))
        val notification = notifications.getNotification(42)
        assertEquals("ratings", notification.channelId)
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE))
        // Unwraps the notification's PendingIntent to the intent it would start, and puts its
        // extras on a launcher intent, as a tap on the notification would.
        val open = shadowOf(notification.contentIntent).savedIntent
        val activity = Harness.launch { putExtras(open) }
        assertTrue(Harness.texts(activity).contains("Llamada entrante · 0:01"))
    }

    @Test
    fun callTrackingRules() {
        // A call that rang and was never answered records nothing.
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(CallRewards.pending(app).isEmpty())
        // A repeated state broadcast records the call once, as outgoing from idle.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(listOf("saliente"), CallRewards.pending(app).map { it.getString("direction") })
        // Without the enhanced setting the notification is plain text; without notifications none is posted.
        Harness.prefs("callme_preferences").edit().putBoolean("enhanced", false).commit()
        // Clears the earlier notification with the same id, so the next lookup of 42 sees only
        // what this call posted.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)
        assertFalse(notifications.getNotification(42).extras.containsKey(Notification.EXTRA_PICTURE))
        Harness.prefs("callme_preferences").edit().putBoolean("notifications", false).commit()
        app.getSystemService(NotificationManager::class.java).cancelAll()
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)
        assertNull(notifications.getNotification(42))
        // A call shorter than a second is never offered for rating.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE, millis = 0)
        // Three entries: the outgoing call, plus the two calls made with the enhanced and
        // notification settings off, which are still recorded. The zero-length call adds nothing.
        assertEquals(3, CallRewards.pending(app).size)
    }

    @Test
    fun ratingAPendingCallSavesTheRecordAndPaysOnce() {
        CallRewards.record(app, System.currentTimeMillis(), 90, "entrante")
        val callId = CallRewards.pending(app).single().getString("id")
        val activity = Harness.launch()
        Harness.click(activity, "Valorar")
        Harness.click(activity, "Valorar esta llamada (+20 monedas)")
        Harness.click(activity, "Guardar valoración")
        assertEquals("Elige de 1 a 5 estrellas", ShadowToast.getTextOfLatestToast())
        assertEquals(0, RatingStore.read(app).length())
        Harness.click(activity, "5 estrellas")
        Harness.click(activity, "Importante")
        Harness.type(activity, "Contacto", "Ana")
        Harness.type(activity, "Teléfono", "600111222")
        Harness.click(activity, "✨ Sugerir una frase")
        // Reads back the phrase that the suggestion button put into the review field, since that
        // text varies from one suggestion to the next.
        val review = Harness.views(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == "Tu reseña" }.text.toString()
        assertTrue(review.isNotBlank())
        (Harness.find(activity, "⭐ Favorita") as CheckBox).isChecked = true
        Harness.click(activity, "Guardar valoración")
        assertTrue(Harness.texts(activity).contains("💰 20 monedas"))
        val record = RatingStore.list(RatingStore.read(app)).single()
        // Compares all the stored fields in one list, so a mismatch shows every value at once; the
        // record carries the rated call's id and starts unshared.
        assertEquals(listOf(5, "Ana", "600111222", review, "Importante", true, false, callId),
            listOf(record.getInt("rating"), record.getString("contact"), record.getString("phone"), record.getString("review"),
                record.getString("mood"), record.getBoolean("favorite"), record.getBoolean("shared"), record.getString("callId")))
        assertTrue(record.getString("date").isNotBlank() && record.getLong("timestamp") > 0 && record.getString("id").isNotBlank())
        assertTrue(CallRewards.pending(app).isEmpty())
        // The same call is rewarded only once.
        assertFalse(CallRewards.submit(app, callId, record))
        assertEquals(20, CallRewards.balance(app))
    }

    @Test
    fun manualRatingsPayTwiceADayAndTheThirdIsRefused() {
        val activity = Harness.launch()
        repeat(3) {
            Harness.click(activity, "Valoración manual")
            Harness.click(activity, "3 estrellas")
            Harness.click(activity, "Guardar valoración")
        }
        // After the refused third save, the latest dialog still carries the manual rating title.
        assertEquals("Valoración manual", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Two paid manual ratings make 20 coins, so each one pays 10.
        assertEquals(20, CallRewards.balance(app))
        assertEquals(2, RatingStore.read(app).length())
        assertEquals(0, CallRewards.manualRemaining(app))
    }

    @Test
    fun historyListsNewestFirstAndKeepsTheFavourite() {
        Harness.rate("Luis", 2, timestamp = 1_000)
        val newest = Harness.rate("Marta", 4, timestamp = 2_000)
        val activity = Harness.launch()
        Harness.click(activity, "Historial")
        val texts = Harness.texts(activity)
        // The record with timestamp 2,000 appears above the one with 1,000, so the list is sorted
        // newest first.
        assertTrue(texts.indexOf("Marta · 600000000") < texts.indexOf("Luis · 600000000"))
        Harness.clickIn(activity, "Marta · 600000000", "♡ Favorita")
        assertTrue(RatingStore.list(RatingStore.read(app)).first { it.getString("id") == newest.getString("id") }.getBoolean("favorite"))
        // A fresh activity shows the filled heart, so the flag is read back from storage and not
        // kept in the old screen.
        assertTrue(Harness.texts(Harness.launch().also { Harness.click(it, "Historial") }).contains("♥ Favorita"))
    }

    @Test
    fun statisticsShowStarsMoodsAndTopContacts() {
        val empty = Harness.launch()
        Harness.click(empty, "Estadísticas")
        assertTrue(Harness.texts(empty).contains("Sin contactos todavía"))
        // Appends six records straight to the stored array, which bypasses CallRewards and its
        // daily limit for manual ratings.
        RatingStore.read(app).let { entries ->
            listOf("Ana" to 5, "Luis" to 3, "Ana" to 5, "Marta" to 4, "Ana" to 1, "Marta" to 4).forEachIndexed { index, (name, stars) ->
                entries.put(org.json.JSONObject().put("id", "r$index").put("contact", name).put("rating", stars)
                    .put("mood", MainActivity.MOODS[index % 2]))
            }
            Harness.prefs("ratings").edit().putString("entries", entries.toString()).commit()
        }
        val activity = Harness.launch()
        Harness.click(activity, "Estadísticas")
        val charts = Harness.views(activity.window.decorView).filterIsInstance<StatisticsView>().map { it.contentDescription }
        // Stars 5, 3, 5, 4, 1, 4 give one 1★, no 2★, one 3★, two 4★ and two 5★. Moods alternate by
        // index % 2, so the first two moods get three records each and the rest get none.
        assertEquals(listOf("1★: 1, 2★: 0, 3★: 1, 4★: 2, 5★: 2",
            "Alegre: 3, Triste: 3, Cansado: 0, Enfadado: 0, Importante: 0, Divertida: 0"), charts)
        val texts = Harness.texts(activity)
        // Contacts are ranked by how many records they have: the contact at indexes 0, 2 and 4 has
        // three, the one at 3 and 5 has two, and the one at 1 has one.
        assertTrue(texts.containsAll(listOf("1. Ana · 3 valoraciones", "2. Marta · 2 valoraciones", "3. Luis · 1 valoraciones")))
    }

    @Test
    fun phrasesRotateWithoutRepeatsAndTurnChemicalOnlyWhenOwned() {
        // Asks for 180 phrases in a row for one mood and expects all to differ, so no phrase comes
        // back within that span.
        val phrases = List(180) { PhraseLibrary.next(app, "Alegre") }
        assertEquals(180, phrases.toSet().size)
        val chemistry = ChemistryTheme.entries.map { "${it.first}: ${it.second}" }
        Harness.prefs("art_rotation").edit().putString("category", "quimica").commit()
        assertFalse(PhraseLibrary.next(app, "Triste") in chemistry)
        Harness.prefs("ratings").edit().putStringSet("wallet_owned", setOf("quimica")).commit()
        assertTrue(PhraseLibrary.next(app, "Triste") in chemistry)
    }
}
