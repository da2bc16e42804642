/*
 * Draws the app's rating artwork onto Android canvases: a 900 by 1120 share card saved as a PNG
 * and exposed through a FileProvider URI, a scaled preview of that card, and a notification banner
 * and badge. All of them start from the selected GraphicStyle theme, and the card and banner share
 * the same themed ornament background. The share image goes through createShareImage, unless the
 * art catalog supplies an illustrated artwork first. previewBitmap reuses that path with sample
 * text, then decodes the saved file and caches the result per theme id.
 */
package com.daldemex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

object RatingArtwork {
    /**
     * Decoded previews keyed by theme id; every read and write happens inside
     * synchronized(previews).
     */
    private val previews = mutableMapOf<String, Bitmap>()
    private fun paint(color: Int, style: Paint.Style = Paint.Style.FILL, width: Float = 1f) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; this.style = style; strokeWidth = width }
    private fun font(size: Float, color: Int, bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT, serif: Boolean = false) = paint(color).apply { textSize = size; textAlign = align; typeface = Typeface.create(if (serif) "serif" else "sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL) }
    private fun gradient(canvas: Canvas, w: Float, h: Float, from: Int, to: Int) { val p = paint(Color.WHITE); p.shader = LinearGradient(0f, 0f, w, h, from, to, Shader.TileMode.CLAMP); canvas.drawRect(0f, 0f, w, h, p) }
    /**
     * The radial fill fades from the full colour to the same RGB at zero alpha at 65% of the
     * radius, then to transparent at the edge, so each spot blends softly into the gradient below.
     */
    private fun blurSpot(canvas: Canvas, x: Float, y: Float, r: Float, color: Int) { val p = paint(0); p.shader = RadialGradient(x, y, r, intArrayOf(color, color and 0x00FFFFFF, 0), floatArrayOf(0f, .65f, 1f), Shader.TileMode.CLAMP); canvas.drawCircle(x, y, r, p) }

    /**
     * Fills the whole area with the theme's dark-to-light gradient, adds per-theme spots and
     * strokes, then scatters stars; an unmatched theme id gets only the gradient and the stars.
     */
    private fun ornament(canvas: Canvas, theme: GraphicStyle.Theme, w: Float, h: Float) {
        gradient(canvas, w, h, theme.dark, theme.light)
        when (theme.id) {
            "aurora" -> { blurSpot(canvas, w * .85f, h * .23f, w * .67f, 0xB877F3E8.toInt()); blurSpot(canvas, w * .04f, h * .84f, w * .66f, 0x997A75FF.toInt()); val curtain = paint(0x70FFFFFF, Paint.Style.STROKE, 3f); repeat(3) { i -> canvas.drawCircle(w * .85f, h * .16f, w * (0.18f + i * 0.13f), curtain) } }
            "sunset" -> { blurSpot(canvas, w * .73f, h * .15f, w * .57f, 0xBBFFD36B.toInt()); val rays = paint(0x35FFFFFF, Paint.Style.STROKE, 9f); repeat(7) { i -> val a = (1 + i) * PI / 8.0; canvas.drawLine(w * .83f, h * .13f, w * .83f + (w * .7f * cos(a)).toFloat(), h * .13f + (w * .7f * sin(a)).toFloat(), rays) } }
            "holo" -> { blurSpot(canvas, w * .80f, h * .12f, w * .72f, 0xAB9AF9FF.toInt()); blurSpot(canvas, w * .13f, h * .88f, w * .60f, 0xBBE08BFF.toInt()); val stripes = paint(0x70FFFFFF, Paint.Style.STROKE, 2f); repeat(7) { i -> val x = w * (.08f + i * .12f); canvas.drawLine(x, 0f, x + .28f * w, h, stripes) } }
            "neon" -> { blurSpot(canvas, w * .83f, h * .14f, w * .54f, 0xB2FF23B9.toInt()); blurSpot(canvas, w * .05f, h * .91f, w * .58f, 0xBB03FFF6.toInt()); val curves = paint(theme.accent, Paint.Style.STROKE, 5f); repeat(5) { i -> canvas.drawLine(w * (.68f + i * .06f), 0f, w * (i * .06f + .2f), h * .72f, curves) } }
            "noir" -> { val lines = paint(0x6DEEC889, Paint.Style.STROKE, 2f); repeat(9) { i -> val x = i / 8f * w; canvas.drawLine(x, 0f, x + .21f * w, h, lines) }; canvas.drawCircle(w * .82f, h * .11f, w * .33f, paint(0x16EEC889)) }
            "pearl" -> { gradient(canvas, w, h, 0xFFF1F5FF.toInt(), 0xFFF2DBF8.toInt()); blurSpot(canvas, w * .89f, h * .06f, w * .45f, 0x99A8E8F9.toInt()); val arcs = paint(0x55887AC4, Paint.Style.STROKE, 2f); repeat(6) { i -> canvas.drawCircle(w * .79f, h * .20f, w * (.12f + i * .065f), arcs) } }
        }
        val stars = paint(if (theme.id == "pearl") 0x7764589A else 0x77FFFFFF)
        // Seeding with the theme id's hash places the 34 stars in the same spots on every render
        // for a given theme.
        val r = Random(theme.id.hashCode().toLong())
        repeat(34) { canvas.drawCircle(r.nextFloat() * w, r.nextFloat() * h, 1.2f + r.nextFloat() * 2.4f, stars) }
    }

    private fun line(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float = 2f) { canvas.drawLine(x1, y1, x2, y2, paint(color, Paint.Style.STROKE, width)) }

    /**
     * Draws the card's central panel with coordinates fixed for the 900-wide share bitmap; the
     * rect 66..834 is centred on x = 450.
     */
    private fun panel(canvas: Canvas, theme: GraphicStyle.Theme) {
        val panel = RectF(66f, 263f, 834f, 944f)
        val shadow = paint(0x33000000).apply { setShadowLayer(23f, 0f, 20f, 0x66000000) }
        // The shadowed fill goes down first so the paper fill and the border stroke cover it,
        // leaving only the offset shadow visible.
        canvas.drawRoundRect(panel, 57f, 57f, shadow)
        canvas.drawRoundRect(panel, 57f, 57f, paint(theme.paper))
        canvas.drawRoundRect(panel, 57f, 57f, paint(when (theme.id) { "noir" -> theme.accent; "neon" -> 0xCCF18BFE.toInt(); else -> 0xADFFFFFF.toInt() }, Paint.Style.STROKE, if (theme.id == "noir") 5f else 3f))
        if (theme.id == "noir") canvas.drawRoundRect(RectF(80f, 277f, 820f, 930f), 44f, 44f, paint(0x63EEC889, Paint.Style.STROKE, 2f))
        if (theme.id == "holo" || theme.id == "aurora") canvas.drawPath(Path().apply { moveTo(120f, 289f); cubicTo(400f, 275f, 550f, 335f, 800f, 280f) }, paint(0x70FFFFFF, Paint.Style.STROKE, 8f))
        if (theme.id == "sunset") canvas.drawCircle(450f, 330f, 31f, paint(0x55FFB361))
    }

    /**
     * Returns a content URI to a freshly written PNG; the rendered bitmap is recycled on success
     * and on any exception, so callers get only the file.
     */
    @Throws(FileNotFoundException::class)
    fun createShareImage(context: Context, rating: Int, who: String, review: String, mood: String, forceTheme: GraphicStyle.Theme? = null, previewOnly: Boolean = false): Uri {
        // When the catalog picks an artwork for a share, that renderer produces the image instead.
        // The theme arguments below are then not used. A preview always shows its theme.
        if (!previewOnly) ArtCatalog.pick(context, true)?.let { return IllustratedArtwork.create(context, it, rating, who, review, mood) }
        val baseTheme = forceTheme ?: GraphicStyle.selected(context)
        // For pearl the panel paper colour is replaced in the copied theme; other themes are used
        // unchanged.
        val theme = if (baseTheme.id == "pearl") baseTheme.copy(paper = 0xFF6B54A8.toInt()) else baseTheme
        val bitmap = Bitmap.createBitmap(900, 1120, Bitmap.Config.ARGB_8888)
        try {
        val c = Canvas(bitmap)
        ornament(c, theme, 900f, 1120f)
        val fg = theme.foreground
        val titleColor = if (theme.id == "pearl") 0xFF343552.toInt() else Color.WHITE
        c.drawText("call·me", 450f, 129f, font(91f, titleColor, true, Paint.Align.CENTER, theme.id == "noir"))
        c.drawText("CADA LLAMADA CUENTA", 450f, 176f, font(23f, titleColor, true, Paint.Align.CENTER))
        c.drawText(theme.name.uppercase(), 450f, 226f, font(22f, titleColor, true, Paint.Align.CENTER))
        panel(c, theme)
        val emoji = when (mood) { "Alegre" -> "😄"; "Triste" -> "🥲"; "Importante" -> "👑"; "Cariñoso" -> "🥰"; "Cansado" -> "😴"; "Enfadado" -> "😡"; "Aburrido" -> "🥱"; else -> "🎉" }
        c.drawText(emoji, 450f, 377f, font(88f, fg, align = Paint.Align.CENTER))
        c.drawText(mood.uppercase(), 450f, 420f, font(26f, if (theme.id == "neon") 0xFFFFA5E4.toInt() else theme.accent, true, Paint.Align.CENTER))
        // Filled and empty stars are clamped separately: rating 4 gives four filled and one empty,
        // 7 gives five filled and none, and -1 gives none filled and five empty.
        c.drawText("★".repeat(rating.coerceIn(0, 5)) + "☆".repeat((5 - rating).coerceIn(0, 5)), 450f, 529f, font(75f, theme.accent, true, Paint.Align.CENTER))
        // The raw rating is printed here without clamping.
        c.drawText("$rating/5  ·  TU VALORACIÓN", 450f, 574f, font(22f, fg, true, Paint.Align.CENTER))
        line(c, 178f, 610f, 722f, 610f, theme.accent, 2.6f)
        c.drawText("HABLASTE CON", 450f, 652f, font(18f, fg, true, Paint.Align.CENTER))
        // A blank or whitespace-only name falls back to the fixed phrase, so the line is never
        // empty.
        val name = who.trim().ifBlank { "Una llamada especial" }
        val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = fg; textSize = 43f; textAlign = Paint.Align.CENTER; typeface = Typeface.create(if (theme.id == "noir") "serif" else "sans-serif-medium", Typeface.BOLD) }
        // Names wider than 630 px are cut with an ellipsis; centred at 450, the text stays between
        // x = 135 and 765.
        c.drawText(TextUtils.ellipsize(name, namePaint, 630f, TextUtils.TruncateAt.END).toString(), 450f, 706f, namePaint)
        val body = review.trim().ifBlank { "Cada llamada tiene una historia que contar." }
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = fg; textSize = 33f; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
        // The review wraps within 638 px to at most four lines, and the end is ellipsized if it
        // runs longer.
        val layout = StaticLayout.Builder.obtain(body, 0, body.length, bodyPaint, 638).setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).setMaxLines(4).setEllipsize(TextUtils.TruncateAt.END).build()
        // Translating to x = 131 centres the 638-wide layout on 450 (131 + 319), and restore
        // undoes the translation before the footer text is drawn.
        c.save(); c.translate(131f, 762f); layout.draw(c); c.restore()
        c.drawText("✦  HECHO CON CALL·ME  ✦", 450f, 1012f, font(25f, titleColor, true, Paint.Align.CENTER))
        c.drawText("DESCARGA CALL-ME PARA ANDROID", 450f, 1055f, font(17f, titleColor, true, Paint.Align.CENTER))
        c.drawText("callme-app.example", 450f, 1090f, font(27f, titleColor, true, Paint.Align.CENTER))
        // mkdirs is a no-op when the folder already exists; listFiles can return null, which the
        // safe call skips.
        val shareDir = File(context.cacheDir, "shares").apply { mkdirs() }
        // Files older than 86,400,000 ms (24 hours) are deleted on each render, so shared images
        // stay readable for at least a day.
        shareDir.listFiles()?.filter { it.isFile && System.currentTimeMillis() - it.lastModified() > 86_400_000 }?.forEach { it.delete() }
        // A nanoTime suffix gives each render its own file name.
        val file = File(shareDir, "callme_${System.nanoTime()}.png")
        // A false result from compress becomes an exception, which the catch below turns into a
        // recycle and rethrow.
        file.outputStream().use { if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) error("No se pudo crear la imagen") }
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException when no provider is configured for it or the path is not
        // covered.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        bitmap.recycle()
        return uri
        } catch (error: Throwable) { bitmap.recycle(); throw error }
    }

    /**
     * Renders the theme through the normal share path with fixed sample values, then reads the PNG
     * back.
     */
    @Throws(FileNotFoundException::class)
    fun previewBitmap(context: Context, theme: GraphicStyle.Theme): Bitmap {
        // Cached bitmaps that were recycled elsewhere are ignored and rebuilt.
        synchronized(previews) { previews[theme.id]?.takeIf { !it.isRecycled }?.let { return it } }
        val uri = createShareImage(context, 4, "Un momento especial", "Cada llamada tiene su propia historia. ✨", "Alegre", theme, previewOnly = true)
        // inSampleSize 3 decodes roughly a third of each side, about 300 by 373, which is much
        // less memory than the full card.
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 3 }) }
        // The lock covers only map access, so two concurrent calls for one theme can both render,
        // and the later one overwrites the entry.
        return bitmap?.also { synchronized(previews) { previews[theme.id] = it } } ?: error("No se pudo crear la vista previa")
    }

    /**
     * Returns a new 900 by 370 bitmap on each call, with nothing cached; the caller owns it.
     */
    fun notificationBanner(context: Context): Bitmap {
        val theme = GraphicStyle.selected(context)
        val bitmap = Bitmap.createBitmap(900, 370, Bitmap.Config.ARGB_8888); val c = Canvas(bitmap); ornament(c, theme, 900f, 370f)
        val text = if (theme.id == "pearl") 0xFF242344.toInt() else Color.WHITE
        // The dark themes get a dark translucent plate and the others a light one, which keeps the
        // text colour chosen above readable.
        c.drawRoundRect(RectF(42f, 32f, 858f, 335f), 30f, 30f, paint(if (theme.id == "noir" || theme.id == "neon") 0xB2171528.toInt() else 0x77FFFFFF))
        c.drawText("call·me", 72f, 123f, font(79f, text, true))
        c.drawText("TU LLAMADA MERECE ESTRELLAS", 72f, 198f, font(35f, text, true))
        c.drawText("Toca y guarda cómo te hizo sentir", 72f, 258f, font(28f, text))
        c.drawText("★★★★★", 650f, 313f, font(34f, theme.accent, true))
        return bitmap
    }

    /**
     * Returns a new 160 by 160 badge: a gradient from the theme's dark colour to its accent, an
     * inner stroke, a letter and a dot.
     */
    fun notificationBadge(context: Context): Bitmap {
        val theme = GraphicStyle.selected(context)
        val bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888); val c = Canvas(bitmap)
        c.drawRoundRect(RectF(4f, 4f, 156f, 156f), 39f, 39f, paint(Color.WHITE).apply { shader = LinearGradient(0f, 0f, 160f, 160f, theme.dark, theme.accent, Shader.TileMode.CLAMP) })
        c.drawRoundRect(RectF(8f, 8f, 152f, 152f), 35f, 35f, paint(0x99FFFFFF.toInt(), Paint.Style.STROKE, 3f))
        c.drawText("C", 80f, 115f, font(106f, Color.WHITE, true, Paint.Align.CENTER))
        c.drawCircle(120f, 111f, 11f, paint(Color.WHITE))
        return bitmap
    }
}
