/*
 * Draws one of three line-art icons in the given tint, chosen by kind. Kind 0 is a circle with two
 * lines from its centre, 1 is three rising filled bars, and any other value is a filled star.
 * Every shape is defined in a 48×48 box, which is scaled to the view's shorter side and centred.
 */
package com.daldemex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class HomeActionIconView(context: Context, private val kind: Int, private val tint: Int) : View(context) {
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For a 96×64 view: size is 64, the translate is (16, 0) and the scale is 64/48 ≈ 1.33.
        // That keeps the square icon centred, and the 3-unit stroke scales with it.
        val size = minOf(width, height).toFloat()
        canvas.save()
        canvas.translate((width - size) / 2f, (height - size) / 2f)
        canvas.scale(size / 48f, size / 48f)
        // A fresh paint for each frame, so the style switch to FILL in later branches never
        // carries over.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tint
            strokeWidth = 3f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            style = Paint.Style.STROKE
        }
        when (kind) {
            0 -> {
                canvas.drawCircle(24f, 24f, 16f, paint)
                canvas.drawLine(24f, 14f, 24f, 24f, paint)
                canvas.drawLine(24f, 24f, 32f, 29f, paint)
            }
            1 -> {
                paint.style = Paint.Style.FILL
                canvas.drawRoundRect(9f, 26f, 16f, 40f, 3f, 3f, paint)
                canvas.drawRoundRect(21f, 15f, 28f, 40f, 3f, 3f, paint)
                canvas.drawRoundRect(33f, 8f, 40f, 40f, 3f, 3f, paint)
            }
            else -> {
                // Estrella de cinco puntas, alternando radio exterior e interior
                val path = Path()
                // Ten vertices, 36° apart, starting at the top (-90°). Even indices lie on radius
                // 18 and odd ones on 8.5; index 1, for example, sits at -54° on the inner radius.
                repeat(10) { index ->
                    val angle = -PI / 2 + index * PI / 5
                    val radius = if (index % 2 == 0) 18.0 else 8.5
                    val x = 24f + (cos(angle) * radius).toFloat()
                    val y = 24f + (sin(angle) * radius).toFloat()
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close()
                paint.style = Paint.Style.FILL
                canvas.drawPath(path, paint)
            }
        }
        canvas.restore()
    }
}
