/*
 * Paints a full-view backdrop. If the bundled bitmap asset decodes, it is stretched over the view
 * and covered with a translucent tint picked by theme id. Otherwise a scene is drawn in a fixed
 * 900×1800 design space scaled to the view: gradient sky, glow, seeded stars, two mountain paths,
 * a band of wavy strokes and a dark lower band. One Paint is shared by every step and by wave(),
 * so each step sets the shader, color and style it needs and clears them after. The theme is read
 * at construction, so refreshTheme() must be called when the selected style changes.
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
import android.view.View
import kotlin.math.sin
import kotlin.random.Random

class ScenicBackdropView(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Decoded on first draw; a missing or unreadable asset yields null, and lazy keeps that null,
     * so the asset is not retried and the painted scene is used instead.
     */
    private val wallpaper: Bitmap? by lazy {
        try {
            context.assets.open("art/ui/backdrop.webp").use(BitmapFactory::decodeStream)
        } catch (e: Exception) {
            null
        }
    }
    private var theme: GraphicStyle.Theme = GraphicStyle.selected(context)

    fun refreshTheme() {
        theme = GraphicStyle.selected(context)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Clamping to 1 keeps the scale factors and rectangles non-zero before the view has been
        // laid out.
        val w = width.toFloat().coerceAtLeast(1f)
        val h = height.toFloat().coerceAtLeast(1f)
        wallpaper?.let { bitmap ->
            p.isFilterBitmap = true
            canvas.drawBitmap(bitmap, null, RectF(0f, 0f, w, h), p)
            // Any theme id not listed here falls to the else tint.
            p.color = when (theme.id) {
                "sunset" -> 0x336E1654
                "holo" -> 0x5510344C
                "noir" -> 0xA608090F.toInt()
                "neon" -> 0x66090E28
                "pearl" -> 0xDDF4EFFF.toInt()
                else -> 0x33111934
            }
            canvas.drawRect(0f, 0f, w, h, p)
            p.color = Color.WHITE
            // Returning here skips the painted scene entirely; the color is reset first so the
            // next frame starts from opaque white.
            return
        }
        canvas.save()
        // Maps the 900×1800 design space onto the view, e.g. a 450×900 view scales by 0.5 on both
        // axes; other aspect ratios stretch unevenly.
        canvas.scale(w / 900f, h / 1800f)
        val warm = theme.id == "sunset" || theme.id == "aurora" || theme.id == "pearl"
        val sky = if (warm) color(0xFF10172C) else color(0xFF07142C)
        val horizon = if (warm) color(0xFF623B75) else theme.dark
        p.shader = LinearGradient(0f, 0f, 230f, 1450f, intArrayOf(sky, color(0xFF142341), horizon, color(0xFF090D1F)), floatArrayOf(0f, .25f, .55f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, 900f, 1800f, p)
        p.shader = RadialGradient(550f, 590f, 480f, intArrayOf(if (warm) color(0x99F88BA0) else color(0x9966A8DD), color(0x115167C4), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(550f, 590f, 480f, p)
        p.shader = null
        // A fixed seed gives the same 85 stars on every redraw, so they do not jump between
        // frames: x in 0..899, y in 0..829, alpha 35..154, radius 0.3 to 2.1.
        val rng = Random(216)
        // Setting alpha after the color overrides only the alpha byte, keeping this color's RGB
        // for each star.
        p.color = color(0xA6FFFFFF)
        repeat(85) { val x = rng.nextInt(900).toFloat(); val y = rng.nextInt(830).toFloat(); p.alpha = rng.nextInt(35, 155); canvas.drawCircle(x, y, (rng.nextFloat() * 1.8f) + .3f, p) }
        p.alpha = 255
        // Far mountain range.
        val far = Path().apply { moveTo(0f, 805f); lineTo(0f, 622f); lineTo(138f, 744f); lineTo(288f, 546f); lineTo(454f, 719f); lineTo(650f, 474f); lineTo(820f, 641f); lineTo(900f, 584f); lineTo(900f, 805f); close() }
        p.color = color(0xB516294D); canvas.drawPath(far, p)
        // Nearer, lower mountain range.
        val near = Path().apply { moveTo(0f, 909f); lineTo(0f, 831f); lineTo(149f, 736f); lineTo(256f, 825f); lineTo(471f, 622f); lineTo(635f, 792f); lineTo(785f, 692f); lineTo(900f, 790f); lineTo(900f, 909f); close() }
        p.color = color(0xFF101B37); canvas.drawPath(near, p)
        p.shader = LinearGradient(0f, 790f, 0f, 1450f, color(0xB83F3F78), color(0xFF080D1D), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 790f, 900f, 1450f, p); p.shader = null
        // Each of the 52 strokes centers on 422, 441, 460 or 479 in turn and widens and drops with
        // i. For example, i = 51 gives a half-length of 257.5 at y = 830 + 0.2·51² = 1350.2, with
        // alpha 83 − 51 = 32.
        repeat(52) { i -> val cx = 460f + (i % 4 - 2) * 19f; val len = 28f + i * 4.5f; val y = 830f + i * i * .2f; wave(canvas, cx - len, cx + len, y, 2f, 1.8f, (83 - i).coerceAtLeast(7)) }
        p.shader = LinearGradient(0f, 1010f, 0f, 1800f, color(0xBE0D0E21), color(0xFF0C0D1F), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 1010f, 900f, 1800f, p); p.shader = null
        // The pearl theme gets a final full-scene overlay on top of everything drawn above.
        if (theme.id == "pearl") { p.color = 0xCCF5EFFF.toInt(); canvas.drawRect(0f, 0f, 900f, 1800f, p) }
        canvas.restore()
        // Leaves the shared paint opaque white, so the next frame's sky does not take the waves'
        // alpha.
        p.color = Color.WHITE
    }

    /**
     * Draws a 29-point sine polyline with its own color and stroke width, then puts the style back
     * to FILL, because the mountains and bands drawn after it rely on a filled paint.
     */
    private fun wave(canvas: Canvas, startX: Float, endX: Float, y: Float, amplitude: Float, lineWidth: Float, lineAlpha: Int) {
        p.style = Paint.Style.STROKE; p.strokeWidth = lineWidth; p.color = Color.argb(lineAlpha, 216, 190, 243)
        val path = Path(); val segments = 28
        for (i in 0..segments) { val px = startX + (endX - startX) * i / segments; val py = y + sin(i * .65).toFloat() * amplitude; if (i == 0) path.moveTo(px, py) else path.lineTo(px, py) }
        canvas.drawPath(path, p); p.style = Paint.Style.FILL
    }
    private fun color(value: Long) = value.toInt()
}
