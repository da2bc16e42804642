/*
 * Covers what happens once a rating exists: sharing its image to a chosen app and the coins that
 * pays, the art shop and its category choice, the graphic styles, the settings switches and the
 * JSON backup. Shares are driven through the history card's share dialog, or by sending the
 * ShareTargetReceiver broadcast directly. Results are read back from the ratings and art_rotation
 * preferences and from CallRewards. The @Before reset clears FileProvider's cached paths, which
 * the shared image's content URI goes through.
 */
package com.daldemex.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import android.widget.Switch
import com.daldemex.app.Harness.app
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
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
class SharingTest {
    @Before
    fun fresh() = Harness.fresh()

    /**
     * Picks a network by its position in the share dialog and returns the intent the activity
     * started. Taking it off the shadow's queue means the next call gets a new intent.
     */
    private fun shareFromHistory(activity: Activity, anchor: String, network: Int): Intent {
        Harness.clickIn(activity, anchor, "Compartir")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(network)
        ShadowLooper.idleMainLooper()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun sharingSendsTheImageToThePickedNetworkAndPaysOnce() {
        val record = Harness.rate("Ana", 5)
        val activity = Harness.launch()
        Harness.click(activity, "Historial")
        val send = shareFromHistory(activity, "Ana · 600000000", 0)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.instagram.android", send.`package`)
        assertEquals(ShareLinks.CAPTION, send.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION") val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.daldemex.app.fileprovider", image.authority)
        val png = app.contentResolver.openInputStream(image)!!.use { it.readBytes() }
        // Bytes 1 to 3 of a PNG file are the letters of its signature.
        assertEquals("PNG", String(png, 1, 3))
        // 10 coins for the manual rating plus 30 for the first share to the network at index 0.
        assertEquals(40, CallRewards.balance(app))
        assertTrue(RatingStore.list(RatingStore.read(app)).single { it.getString("id") == record.getString("id") }.getBoolean("shared"))
        // A second share reaches WhatsApp but pays nothing more; another app goes through the chooser.
        assertEquals("com.whatsapp", shareFromHistory(activity, "Ana · 600000000", 2).`package`)
        assertEquals(Intent.ACTION_CHOOSER, shareFromHistory(activity, "Ana · 600000000", 4).action)
        assertEquals(40, CallRewards.balance(app))
    }

    @Test
    fun shareRewardsDependOnTheDestinationAndChemistryTrialsAreSpent() {
        val rewards = listOf("com.facebook.katana", "com.whatsapp.w4b", "com.example.otra").map { destination ->
            val id = Harness.rate("Luis", 4).getString("id")
            // Removing manual_last_day before the next Harness.rate keeps that call's daily-limit
            // check from failing after the second rating.
            Harness.prefs("ratings").edit().remove("manual_last_day").commit()
            // Each pair holds the reward for the first share to a destination, then the reward for
            // a second share of the same record to the package that index 0 of the share dialog
            // uses.
            CallRewards.rewardShare(app, id, destination) to CallRewards.rewardShare(app, id, "com.instagram.android")
        }
        // A paid first share uses up the record's reward, so the second pays 0. An unknown package
        // pays 0 and leaves the reward in place, so the later share still earns 30.
        assertEquals(listOf(30 to 0, 20 to 0, 0 to 30), rewards)
        fun shareChemistry(token: String): Boolean {
            val id = Harness.rate("Marta", 3).getString("id")
            Harness.prefs("ratings").edit().remove("manual_last_day").commit()
            // Sends the broadcast that a share target would deliver, naming the chemistry
            // category, a trial token and the destination, then reports whether the record was
            // marked shared.
            app.sendBroadcast(Intent(app, ShareTargetReceiver::class.java).putExtra("rating_id", id)
                .putExtra("art_category", "quimica").putExtra("trial_token", token).putExtra("social_destination", "com.whatsapp"))
            ShadowLooper.idleMainLooper()
            return RatingStore.list(RatingStore.read(app)).single { it.getString("id") == id }.getBoolean("shared")
        }
        // The first token is accepted and spends one of the five free trials, leaving four.
        assertTrue(shareChemistry("t1"))
        assertEquals(4, CallRewards.chemistryTrialsRemaining(app))
        assertFalse(shareChemistry(""))
        repeat(4) { assertTrue(shareChemistry("u$it")) }
        // Four more distinct tokens used up the remaining trials, so this one is refused.
        assertFalse(shareChemistry("t9"))
        Harness.prefs("ratings").edit().putStringSet("wallet_owned", setOf("quimica")).commit()
        assertTrue(shareChemistry("t10"))
    }

    @Test
    fun artShopRedeemsAndChoosesTheCategory() {
        Harness.prefs("ratings").edit().putInt("wallet_balance", 100).commit()
        val activity = Harness.launch()
        Harness.click(activity, "Tienda de arte")
        assertEquals(12, Harness.views(activity.window.decorView).count { it is ImageView && it.drawable != null })
        assertTrue(Harness.texts(activity).contains("Pruebas gratis: 5 de 5"))
        Harness.clickIn(activity, "🎃 Halloween", "Canjear")
        // Redeeming from 100 coins leaves 40, so the category cost 60.
        assertEquals(40, CallRewards.balance(app))
        assertTrue("halloween" in CallRewards.owned(app))
        Harness.clickIn(activity, "🎃 Halloween", "Usar")
        assertEquals("halloween", Harness.prefs("art_rotation").getString("category", null))
        RatingArtwork.createShareImage(app, 5, "Ana", "", "Alegre")
        // Making a share image records the visual it used, as category and index.
        assertEquals("halloween:0", Harness.prefs("art_rotation").getString("last_visual", null))
        // Too few coins: nothing is charged or owned.
        Harness.clickIn(activity, "🎄 Navidad", "Canjear")
        // With 40 coins against a price of 60, the shop refuses and charges nothing.
        assertEquals("Te faltan monedas: necesitas 60", ShadowToast.getTextOfLatestToast())
        assertEquals(40, CallRewards.balance(app))
        assertFalse("navidad" in CallRewards.owned(app))
        Harness.clickIn(activity, "⚗️ Química de una llamada", "Probar")
        assertEquals("quimica", Harness.prefs("art_rotation").getString("category", null))
        Harness.clickIn(activity, "✦ Momentos", "Usar")
        Harness.click(activity, "Rotar todo tu arte")
        assertEquals("all", Harness.prefs("art_rotation").getString("category", null))
    }

    @Test
    fun artRotationNeverShowsTheSameVisualTwiceInARow() {
        Harness.prefs("ratings").edit().putStringSet("wallet_owned", setOf("halloween", "navidad")).commit()
        // Each pick's bitmap is recycled at once; the pick is then identified by the last_visual
        // it stored.
        val shown = List(12) { ArtCatalog.pick(app, true)!!.recycle(); Harness.prefs("art_rotation").getString("last_visual", "") }
        assertTrue(shown.zipWithNext().none { (a, b) -> a == b })
        // The default category plus the two owned ones give three visuals, each with index 0, so
        // twelve picks must keep alternating among them.
        assertEquals(setOf("momentos:0", "halloween:0", "navidad:0"), shown.toSet())
    }

    /**
     * Draws the view at 90 by 180 px and samples one pixel, which is enough to tell whether its
     * colours changed.
     */
    private fun backdropPixel(view: ScenicBackdropView): Int {
        view.layout(0, 0, 90, 180)
        return Bitmap.createBitmap(90, 180, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(45, 60)
    }

    @Test
    fun stylesChangeTheThemeLabelBackdropAndPhotoStyle() {
        val activity = Harness.launch()
        val backdrop = Harness.views(activity.window.decorView).filterIsInstance<ScenicBackdropView>().single()
        val before = backdropPixel(backdrop)
        assertEquals(before, backdropPixel(backdrop))
        Harness.click(activity, "Estilos")
        val previews = Harness.views(activity.window.decorView).mapNotNull { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap }
        assertEquals(7, previews.size)
        // Each preview shows its theme, not the art that shares draw.
        assertFalse(previews[0].sameAs(previews[1]))
        // Previews leave the art rotation of shares untouched.
        assertNull(Harness.prefs("art_rotation").getString("last_visual", null))
        Harness.clickIn(activity, "Noir Gold", "Usar este estilo")
        assertEquals("noir", GraphicStyle.selected(app).id)
        assertTrue(Harness.texts(activity).contains("Estilo actual: Noir Gold"))
        assertNotEquals(before, backdropPixel(backdrop))
        Harness.clickIn(activity, "Estilo de las fotos compartidas", "Perla")
        assertEquals("Perla", PhotoShareSettings.selected(app).name)
        // Following the app style makes the photo style report the app's current id.
        Harness.click(activity, "Igual que la app")
        assertEquals("noir", PhotoShareSettings.selected(app).id)
        Harness.clickIn(activity, "🎲 Sorpresa", "Usar este estilo")
        assertEquals("Sorpresa: los seis diseños", GraphicStyle.label(app))
        // Saving an unknown style id throws and keeps the previous preference.
        assertTrue(runCatching { GraphicStyle.save(app, "retro") }.isFailure)
        assertEquals("surprise", GraphicStyle.preference(app))
    }

    @Test
    fun settingsSwitchesAreReadByTheCodeThatUsesThem() {
        Harness.grant(android.Manifest.permission.POST_NOTIFICATIONS)
        val activity = Harness.launch()
        Harness.click(activity, "Ajustes")
        val switches = Harness.views(activity.window.decorView).filterIsInstance<Switch>()
        assertTrue(switches.all { it.isChecked })
        switches.forEach { it.performClick() }
        // Tapping each switch writes false under its key; the first two keys live in one
        // preferences file and the third in the updater's.
        assertEquals(listOf(false, false, false), listOf(Harness.prefs("callme_preferences").getBoolean("notifications", true),
            Harness.prefs("callme_preferences").getBoolean("enhanced", true), Harness.prefs("callme_updater").getBoolean("auto_download", true)))
        CallReceiver.notifyRating(app, 30, "entrante")
        // With notifications off, notifyRating posts nothing, even with the permission granted.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42))
    }

    /**
     * Stands in for the system document picker: it taps the button, takes the request the activity
     * started for a result, and answers it with RESULT_OK and the file's URI.
     */
    private fun document(activity: Activity, button: String, file: File) {
        Harness.click(activity, button)
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun backupExportsAndImportsNewRecordsAndShowsRefusals() {
        Harness.rate("Ana", 5)
        Harness.rate("Luis", 2)
        val file = File(app.cacheDir, "copia.json")
        val activity = Harness.launch()
        Harness.click(activity, "Ajustes")
        document(activity, "Exportar valoraciones", file)
        Harness.prefs("ratings").edit().clear().commit()
        document(activity, "Importar valoraciones", file)
        assertEquals(listOf("Ana", "Luis"), RatingStore.list(RatingStore.read(app)).map { it.getString("contact") })
        // Importing the same file again adds nothing, so records already present are skipped.
        document(activity, "Importar valoraciones", file)
        assertEquals(2, RatingStore.read(app).length())
        file.writeText("""[{"id":"x","rating":7,"date":"hoy"}]""")
        // A rating of 7 is refused with a dialog, and nothing from that file is stored.
        document(activity, "Importar valoraciones", file)
        assertEquals("Puntuación no válida", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(2, RatingStore.read(app).length())
    }

    @Test
    fun backupCodecRefusesMalformedBackups() {
        // Returns the parse error's message, or null when parsing succeeds.
        fun refusal(json: String) = runCatching { BackupCodec.parse(json) }.exceptionOrNull()?.message
        assertEquals("Copia demasiado anidada", refusal("[".repeat(17) + "]".repeat(17)))
        assertEquals("Puntuación no entera", refusal("""[{"rating":4.5,"date":"hoy"}]"""))
        assertEquals("Puntuación no válida", refusal("""[{"rating":0,"date":"hoy"}]"""))
        assertEquals("Falta la fecha", refusal("""[{"rating":3}]"""))
        // A duplicated id is replaced so the two records differ, and unknown fields are dropped.
        val kept = BackupCodec.parse("""[{"id":"a","rating":3,"date":"hoy","extra":1},{"id":"a","rating":2,"date":"ayer"}]""")
        assertNotNull(kept.getJSONObject(0).optString("id"))
        assertNotEquals(kept.getJSONObject(0).getString("id"), kept.getJSONObject(1).getString("id"))
        assertFalse(kept.getJSONObject(0).has("extra"))
    }
}
