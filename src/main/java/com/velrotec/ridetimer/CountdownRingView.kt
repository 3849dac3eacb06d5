/*
 * Draws a circular countdown: a full track circle, an accent arc for the remaining fraction, a
 * hint line and a large time label in the centre, and a rounded status pill below. Every public
 * property setter stores its value, updates the paint that uses it where there is one, and calls
 * invalidate so onDraw repaints with the new state.
 */
package com.velrotec.ridetimer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class CountdownRingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Clamped to 0..1 before storing, so 1.3 draws a full ring and -0.2 draws no arc.
     */
    var progress = 1f            // 0..1 剩余比例
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }
    var label = "30:00"
        set(v) { field = v; invalidate() }
    var status = "待命"
        set(v) { field = v; invalidate() }
    var accentColor = 0xFF1D9E75.toInt()
        set(v) {
            field = v
            fgPaint.color = v
            statusPaint.color = v
            // Keeps the RGB of the accent and forces alpha to 0x18, so 0xFF1D9E75 becomes
            // 0x181D9E75, the same value pillPaint starts with.
            pillPaint.color = (v and 0x00FFFFFF) or 0x18000000 // 卡片浅底
            invalidate()
        }
    var trackColor = 0xFFE9EDF1.toInt()
        set(v) { field = v; bgPaint.color = v; invalidate() }
    var timeColor = 0xFF1A1D24.toInt()
        set(v) { field = v; timePaint.color = v; invalidate() }

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = trackColor; style = Paint.Style.STROKE; strokeWidth = 18f
    }
    private val fgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor; style = Paint.Style.STROKE; strokeWidth = 18f
        strokeCap = Paint.Cap.ROUND
    }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF9AA1AC.toInt(); textAlign = Paint.Align.CENTER; textSize = 26f
    }
    private val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = timeColor; textAlign = Paint.Align.CENTER; textSize = 104f
    }
    private val statusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor; textAlign = Paint.Align.CENTER; textSize = 28f
    }
    private val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x181D9E75 }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The inset keeps the 18px stroke inside the view: a 600x800 view gives cx 300, cy 400 and
        // r 268.
        val r = min(cx, cy) - 32f

        canvas.drawCircle(cx, cy, r, bgPaint)
        if (progress > 0f) {
            // Starts at -90°, the top, and sweeps clockwise by 360*progress, so progress 0.25 ends
            // at the right side.
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -90f, 360f * progress, false, fgPaint)
        }

        val timeFm = timePaint.fontMetrics
        val contentCenter = cy
        // Subtracting half of ascent+descent centres the glyphs on contentCenter; the extra 10
        // moves the label down.
        val timeBase = contentCenter - (timeFm.ascent + timeFm.descent) / 2f + 10f
        canvas.drawText("剩余时间", cx, timeBase - 132f, hintPaint)
        canvas.drawText(label, cx, timeBase, timePaint)

        // 状态药丸
        val sPad = 30f
        val fm = statusPaint.fontMetrics
        val top = contentCenter + 118f
        val bottom = top + 56f
        // The pill is the status text width plus 30 on each side, centred on cx.
        val left = cx - statusPaint.measureText(status) / 2f - sPad
        val right = cx + statusPaint.measureText(status) / 2f + sPad
        canvas.drawRoundRect(left, top, right, bottom, 28f, 28f, pillPaint)
        val sb = (top + bottom) / 2f
        // The same centring as the time label, here on the pill's middle.
        canvas.drawText(status, cx, sb - (fm.ascent + fm.descent) / 2f, statusPaint)
    }
}
