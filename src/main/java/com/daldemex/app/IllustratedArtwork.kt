/*
 * Composes a 900×1120 share card on top of a supplied picture: the picture is stretched to fill
 * the card, gradients darken the top and lower bands, and then the header, mood label, star row,
 * name, review and footer lines are drawn. The card is written as a PNG into a "shares" folder in
 * the app cache, after files there older than a day are pruned, and is returned as a FileProvider
 * content Uri. The working bitmap and the caller's image are both recycled in the finally block,
 * so the caller must not reuse the image after this call, whether it returns or throws.
 */
package com.daldemex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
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
import java.io.FileOutputStream

object IllustratedArtwork {
    fun create(context: Context, image: Bitmap, rating: Int, name: String, review: String, mood: String): Uri {
        val work = Bitmap.createBitmap(900, 1120, Bitmap.Config.ARGB_8888)
        try {
        val canvas = Canvas(work)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Passing a null source rect scales the whole image into the full card, so the image's
        // aspect ratio is not kept.
        canvas.drawBitmap(image, null, RectF(0f, 0f, 900f, 1120f), paint)
        // Alpha rises from zero at y=520 to 0xCC a quarter of the way down and 0xFA at the bottom;
        // CLAMP keeps the 500–520 strip of the rect transparent.
        paint.shader = LinearGradient(
            0f, 520f, 0f, 1120f,
            intArrayOf(0x000B0B20, 0xCC0B0B20.toInt(), 0xFA0B0B20.toInt()),
            floatArrayOf(0f, 0.25f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 500f, 900f, 1120f, paint)
        paint.shader = LinearGradient(0f, 0f, 0f, 140f, 0xA6111024.toInt(), 0x00111024, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, 900f, 150f, paint)
        // The shader is cleared so that the text below is drawn in its solid paint color.
        paint.shader = null
        // All text shares one Paint, so each call sets every attribute it uses and removes the
        // shadow afterwards to keep state from leaking into later draws; x=450 is the horizontal
        // center.
        fun centered(text: String, y: Float, size: Float, color: Int = Color.WHITE, bold: Boolean) {
            paint.textSize = size
            paint.color = color
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            paint.setShadowLayer(5f, 0f, 2f, 0x99000000.toInt())
            canvas.drawText(text, 450f, y, paint)
            paint.clearShadowLayer()
        }
        centered("✦ call·me", 80f, 55f, bold = true)
        centered("CADA LLAMADA CUENTA", 112f, 18f, bold = true)
        centered(mood.uppercase(), 660f, 23f, 0xFFFFD1EA.toInt(), true)
        // A rating of 3 gives "★★★☆☆". A rating of 7 gives five filled stars because 5-7 is
        // clamped to 0 empty ones, and -1 gives five empty stars.
        val stars = "★".repeat(rating.coerceIn(0, 5)) + "☆".repeat((5 - rating).coerceIn(0, 5))
        centered(stars, 738f, 68f, 0xFFFFD17D.toInt(), true)
        // This paint only measures the name for ellipsizing, and its size and weight match the 35f
        // bold draw below.
        val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 35f; typeface = Typeface.DEFAULT_BOLD
        }
        centered(TextUtils.ellipsize(name.ifBlank { "Nuestra llamada" }, namePaint, 730f, TextUtils.TruncateAt.END).toString(), 793f, 35f, bold = true)
        val reviewPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 30f; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        val text = review.trim().ifBlank { "Cada llamada tiene una historia que contar." }
        // The review wraps at 730 px, is capped at four lines, and is ellipsized at the end of the
        // last line.
        val textLayout = StaticLayout.Builder.obtain(text, 0, text.length, reviewPaint, 730)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false)
            .setMaxLines(4).setEllipsize(TextUtils.TruncateAt.END).build()
        // Translating by 85 centers the 730-wide layout (85+730+85=900), and restore keeps that
        // offset from moving later draws.
        canvas.save(); canvas.translate(85f, 826f); textLayout.draw(canvas); canvas.restore()
        centered("✦ HECHO CON CALL·ME ✦", 1013f, 22f, 0xFFFFD1EA.toInt(), true)
        centered("DESCÁRGALA PARA ANDROID", 1054f, 18f, Color.WHITE, false)
        centered("app-site.example", 1090f, 28f, bold = true)
        val folder = File(context.cacheDir, "shares"); folder.mkdirs()
        // Remove shared images older than a day
        folder.listFiles()?.filter {
            // 24*60*60*1000L is 86,400,000 ms; listFiles returns null if the folder can't be
            // listed, and pruning is then skipped.
            it.isFile && System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L
        }?.forEach { it.delete() }
        // nanoTime gives each share its own file name.
        val file = File(folder, "callme_${System.nanoTime()}.png")
        // check throws IllegalStateException when compress reports failure, and use closes the
        // stream in either case.
        FileOutputStream(file).use { check(work.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        // getUriForFile throws IllegalArgumentException if no provider with this package-derived
        // authority covers the file.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } finally {
            work.recycle()
            image.recycle()
        }
    }
}
