/*
 * Draws a small chart from parallel values and labels lists. It is either a donut of arcs
 * proportional to each value with the total in the middle, or rounded bars scaled to the largest
 * value with labels below and counts above. When the values sum to zero, including an empty list,
 * only a centered message is drawn.
 */
package com.daldemex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

class StatisticsView(
    context: Context,
    private val values: List<Int>,
    private val labels: List<String>,
    private val accent: Int,
    private val donut: Boolean = false,
    private val foreground: Int = 0xFFF9F5FF.toInt()
) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val colors = intArrayOf(0xFFFFC76A.toInt(), 0xFF55C8FF.toInt(), 0xFFFF718E.toInt(), 0xFFFF7B55.toInt(), 0xFFC47BFF.toInt(), 0xFF60E7CD.toInt())

    init {
        // zip stops at the shorter list, so unpaired values or labels are left out of the spoken
        // description.
        contentDescription = labels.zip(values).joinToString(", ") { "${it.first}: ${it.second}" }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (values.sum() == 0) {
            p.color = foreground; p.textSize = 14f * resources.displayMetrics.scaledDensity; p.textAlign = Paint.Align.CENTER
            c.drawText("Sin valoraciones en este periodo", w / 2f, h / 2f, p); return
        }
        if (donut) {
            // The ring spans 78% of the smaller side, centered, with a stroke 17% of that side.
            val s = min(w, h) * 0.78f; val r = RectF((w - s) / 2f, (h - s) / 2f, (w + s) / 2f, (h + s) / 2f)
            p.style = Paint.Style.STROKE; p.strokeWidth = s * 0.17f; var angle = -90f
            values.forEachIndexed { i, v ->
                val sweep = v * 360f / values.sum()
                // Colors repeat after the six entries in colors.
                if (v > 0) { p.color = colors[i % colors.size]; c.drawArc(r, angle, sweep, false, p) }
                angle += sweep
            }
            p.style = Paint.Style.FILL; p.color = foreground; p.textSize = s * 0.19f; p.textAlign = Paint.Align.CENTER
            c.drawText(values.sum().toString(), w / 2f, h / 2f + p.textSize * 0.3f, p); return
        }
        // Each value gets an equal slot of width bw; maxV is at least 1, so all-negative or zero
        // data cannot divide by zero.
        val bw = w / values.size.coerceAtLeast(1); val maxV = values.maxOrNull()?.coerceAtLeast(1) ?: 1; val baseline = h * 0.79f
        values.forEachIndexed { i, v ->
            val bh = v * h * 0.60f / maxV; val top = baseline - bh
            p.color = accent; c.drawRoundRect(i * bw + bw * 0.19f, top, i * bw + bw * 0.81f, baseline, bw * 0.17f, bw * 0.17f, p)
            p.textAlign = Paint.Align.CENTER; p.textSize = min(bw * 0.25f, 12f * resources.displayMetrics.scaledDensity); p.color = foreground
            // A missing label draws as blank text.
            c.drawText(labels.getOrNull(i).orEmpty(), (i + 0.5f) * bw, h * 0.94f, p)
            if (v > 0) c.drawText(v.toString(), (i + 0.5f) * bw, top - 8f, p)
        }
    }
}
