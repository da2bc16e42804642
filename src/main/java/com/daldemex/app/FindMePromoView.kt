/*
 * A fixed-height promotional card drawn entirely on a canvas. It lays out a background photo, a
 * fading gradient, a logo, labels and a wrapped description in a 360×320 design space, then scales
 * that space to the view's actual size. All drawing shares one Paint, so each step sets the fields
 * it needs, and the end of onDraw resets it for the next frame. A content description repeats the
 * drawn text for screen readers.
 */
package com.daldemex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View

class FindMePromoView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Both bitmaps are decoded once, when the view is built; use closes each asset stream after
     * decoding.
     */
    private val logo: Bitmap = context.assets.open("findme/logo.webp").use(BitmapFactory::decodeStream)
    private val scene: Bitmap = context.assets.open("findme/festival.webp").use(BitmapFactory::decodeStream)

    init {
        contentDescription = "FindMe. Próximamente. Conecta, encuentra, vive. Tu gente, tu música, vuestro punto de encuentro. App para festivales en desarrollo. La conexión cercana sin internet está en desarrollo. Aún no disponible."
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is always 320dp whatever the parent offers, while width takes the spec's size, so
        // the card stretches horizontally.
        val height = (320 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Maps the 360×320 design units onto real pixels: a 1080px-wide view gives sx = 3, and sy
        // equals the screen density because the height is 320dp. The two factors can differ, so
        // the drawing may stretch.
        val sx = width / 360f
        val sy = height / 320f
        canvas.save()
        canvas.scale(sx, sy)
        val rect = RectF(0f, 0f, 360f, 320f)
        // Rounded corners of radius 22 come from clipping; everything drawn afterwards, including
        // the photo's overflow, is cut to this shape.
        val clip = Path().apply { addRoundRect(rect, 22f, 22f, Path.Direction.CW) }
        canvas.clipPath(clip)
        canvas.drawColor(0xFF06152B.toInt())
        // The photo spans x 224 to 382, so its last 22 units fall outside the 360-wide card and
        // are clipped.
        canvas.drawBitmap(scene, null, RectF(224f, 0f, 382f, 320f), paint)
        // The gradient runs from opaque background at x 170 to transparent at x 260. CLAMP keeps
        // everything left of 170 solid and everything right of 260 clear, which blends the photo's
        // left edge into the panel.
        paint.shader = LinearGradient(170f, 0f, 260f, 0f, intArrayOf(0xFF06152B.toInt(), 0x0006152B), null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, 300f, 320f, paint)
        paint.shader = null
        canvas.drawBitmap(logo, null, RectF(15f, 40f, 215f, 102f), paint)
        drawLabel(canvas, "PRÓXIMAMENTE", 18f, 26f, 10f, 0xFF66F6EB.toInt(), true)
        drawLabel(canvas, "Tu gente.", 18f, 126f, 24f, 0xFFFFFFFF.toInt(), true)
        drawLabel(canvas, "Tu música.", 18f, 154f, 24f, 0xFFFFFFFF.toInt(), true)
        drawLabel(canvas, "Vuestro punto", 18f, 182f, 20f, 0xFF51F5EC.toInt(), true)
        drawLabel(canvas, "de encuentro.", 18f, 206f, 20f, 0xFF51F5EC.toInt(), true)
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.textSize = 11f
        textPaint.color = 0xFFD3DFED.toInt()
        val text = "Una app para festivales. Conexión cercana sin internet en desarrollo."
        // Text wraps at 190 design units, so the description breaks into several lines under the
        // headline.
        val description = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, 190)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .build()
        // This nested save undoes the translate before the footer label, which uses absolute
        // coordinates.
        canvas.save()
        canvas.translate(18f, 224f)
        description.draw(canvas)
        canvas.restore()
        drawLabel(canvas, "Avance visual · Aún no disponible", 18f, 300f, 9f, 0xFFA4BAD4.toInt())
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = 0x8855E9EE.toInt()
        // Inset by half a unit so the 1-unit stroke stays fully inside the clipped rounded
        // rectangle.
        canvas.drawRoundRect(RectF(.5f, .5f, 359.5f, 319.5f), 22f, 22f, paint)
        // The shared paint is put back to opaque FILL so the next frame's labels are not drawn as
        // outlines and its photo, gradient and logo keep their full opacity.
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        // Matches the save before scaling, which removes both the scale and the clip.
        canvas.restore()
    }

    /**
     * Overwrites the shared paint's color, size and typeface on every call; y is the text
     * baseline, not its top.
     */
    private fun drawLabel(canvas: Canvas, text: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean = false) {
        paint.color = color
        paint.textSize = size
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        canvas.drawText(text, x, y, paint)
    }
}
