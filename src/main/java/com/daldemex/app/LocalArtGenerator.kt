/*
 * Renders a decorated illustration for a catalog category and a variant from 0 to 99, drawn in a
 * fixed 900×1120 space that is scaled to the requested size. The variant splits into a scene
 * family (variant / 10) and a frame (variant % 10). The family shifts the zoom, accent hue, glow
 * height, confetti size and border inset, while the frame picks the mirroring, glow side, shape
 * kind, confetti count and border style. A Random seeded from the category hash and the variant
 * makes the same inputs redraw the same confetti. The decoded asset is recycled once drawing ends;
 * the result is recycled only on failure and otherwise belongs to the caller.
 */
package com.daldemex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

object LocalArtGenerator {
    fun render(context: Context, category: String, variant: Int, width: Int = 900, height: Int = 1120): Bitmap {
        require(variant in 0 until 100)
        require(width in 100..1200 && height in 100..1600)
        // first throws NoSuchElementException when no category has this id.
        val theme = ArtCatalog.categories.first { it.id == category }
        val source = ArtCatalog.sources(context, category)
        require(source.isNotEmpty()) { "Faltan ilustraciones de $category" }
        // Assets are cycled by variant: with 6 sources, variant 13 uses index 1. A null decode
        // becomes an IllegalStateException.
        val photo = context.assets.open(source[variant % source.size]).use { BitmapFactory.decodeStream(it) }
            ?: error("Falta el recurso de ilustración")
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(result)
            // Everything below uses 900×1120 coordinates; for example, a width of 450 scales x by
            // 0.5.
            canvas.scale(width / 900f, height / 1120f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val random = Random(category.hashCode() * 101 + variant)
            val sceneFamily = variant / 10
            val frame = variant % 10
            canvas.save()
            // Odd frames are mirrored horizontally by shifting the origin to the right edge and
            // negating x.
            if (frame % 2 == 1) {
                canvas.translate(900f, 0f)
                canvas.scale(-1f, 1f)
            }
            // Zoom cycles by family: 0 gives 1.0, 1 gives 1.025, 2 gives 1.05 and 3 gives 1.0
            // again, pivoting at (450,350).
            val zoom = 1f + (sceneFamily % 3) * 0.025f
            canvas.scale(zoom, zoom, 450f, 350f)
            canvas.drawBitmap(photo, null, RectF(0f, 0f, 900f, 1120f), paint)
            // Restoring here undoes the mirror and zoom, so the overlays below are never flipped.
            canvas.restore()
            val hsv = FloatArray(3)
            Color.colorToHSV(theme.accent, hsv)
            // The hue turns 8° per family and wraps at 360; family 9 adds 72°.
            hsv[0] = (hsv[0] + sceneFamily * 8f) % 360f
            val accent = Color.HSVToColor(hsv)
            // The glow sits on the left for frames 0–4 and on the right for frames 5–9, and its
            // center drops 24 per family, from 240 to 456. It fades from the accent at alpha 0x45
            // to transparent over a 650 radius.
            paint.shader = RadialGradient(if (frame < 5) 80f else 820f, 240f + sceneFamily * 24f, 650f,
                intArrayOf(accent and 0x00ffffff or 0x45000000, 0), null, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, 900f, 1120f, paint)
            paint.shader = null

            val colors = intArrayOf(accent, 0xFFFFD68E.toInt(), 0xFFFF8CCB.toInt(), 0xFF9FEAFE.toInt(), Color.WHITE)
            // Frame 0 draws 25 shapes and frame 9 draws 61.
            repeat(25 + frame * 4) { index ->
                val centerX = if (index % 2 == 0) random.nextFloat() * 140f else random.nextFloat() * 140f + 760f
                val y = random.nextFloat() * 470f + 130f
                val size = random.nextFloat() * (7 + sceneFamily) + 3f
                paint.color = colors[index % colors.size]
                // Alpha is set after color, because setting the color replaces the alpha.
                paint.alpha = 100 + random.nextInt(130)
                canvas.save(); canvas.rotate(random.nextFloat() * 180, centerX, y)
                // Frames 0, 4 and 8 draw bars, 1, 5 and 9 draw dots, 2 and 6 draw stars, and 3 and
                // 7 draw rings.
                when (frame % 4) {
                    0 -> canvas.drawRoundRect(centerX - size, y - size * .3f, centerX + size, y + size * .3f, 2f, 2f, paint)
                    1 -> canvas.drawCircle(centerX, y, size * .55f, paint)
                    2 -> {
                        val path = Path()
                        // Eight vertices 45° apart alternate between the full radius and a quarter
                        // of it, which gives a four-pointed star.
                        repeat(8) { spoke ->
                            val radius = if (spoke % 2 == 0) size else size * .25f
                            val direction = spoke * PI / 4
                            val x = centerX + (cos(direction) * radius).toFloat()
                            val py = y + (sin(direction) * radius).toFloat()
                            if (spoke == 0) path.moveTo(x, py) else path.lineTo(x, py)
                        }
                        path.close()
                        canvas.drawPath(path, paint)
                    }
                    else -> {
                        // The fill style is restored after the ring, so later shapes stay filled.
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = 2f
                        canvas.drawCircle(centerX, y, size, paint)
                        paint.style = Paint.Style.FILL
                    }
                }
                canvas.restore()
            }
            // The alpha left over from the last confetti shape is reset before the border is
            // drawn.
            paint.alpha = 255
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f + frame % 3
            paint.color = 0x99000000.toInt() or (accent and 0x00ffffff)
            // Family 9 gives an inset of 35, and frame 9 gives a corner radius of 52.
            val inset = 17f + sceneFamily * 2
            canvas.drawRoundRect(RectF(inset, inset, 900f - inset, 1120f - inset), 25f + frame * 3, 25f + frame * 3, paint)
            // Only frames 5–9 get a thin second border 8 units further in.
            if (frame >= 5) {
                paint.strokeWidth = 1f
                canvas.drawRoundRect(RectF(inset + 8, inset + 8, 892f - inset, 1112f - inset), 30f, 30f, paint)
            }
            paint.style = Paint.Style.FILL
            paint.textAlign = Paint.Align.CENTER
            // Only the "quimica" category gets a caption, taken from ChemistryTheme.entries at the
            // frame index.
            if (category == "quimica") {
                paint.color = Color.WHITE
                paint.textSize = 28f
                paint.typeface = Typeface.DEFAULT_BOLD
                paint.setShadowLayer(8f, 0f, 2f, Color.BLACK)
                canvas.drawText(ChemistryTheme.entries[variant % 10].first, 450f, 161f, paint)
                paint.textSize = 15f
                canvas.drawText("HUMOR Y METÁFORAS", 450f, 187f, paint)
                paint.clearShadowLayer()
            }
            return result
        } catch (error: Exception) {
            // A half-drawn result is recycled before the exception is rethrown to the caller.
            result.recycle(); throw error
        } finally {
            photo.recycle()
        }
    }
}
