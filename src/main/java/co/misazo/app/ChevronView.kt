/*
 * Draws a filled arrow pointing left, centered in the view. The shape is laid out in a 24-unit box
 * scaled by owner.dpf(1f) and painted in owner.ON_ACCENT. The path is reset and rebuilt on every
 * draw, so size changes need no extra handling.
 */
package co.misazo.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class ChevronView(private val owner: MainActivity, context: MainActivity) : View(context) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val arrow = Path()
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val scale = owner.dpf(1f)
            // These offsets center the box. If the view is smaller than the box, left and top go
            // negative and the arrow is clipped evenly on both sides.
            val left = (width - 24f * scale) / 2f
            val top = (height - 24f * scale) / 2f
            arrow.reset()
            arrow.moveTo(left + 20f * scale, top + 11f * scale)
            arrow.lineTo(left + 7.83f * scale, top + 11f * scale)
            arrow.lineTo(left + 13.42f * scale, top + 5.41f * scale)
            arrow.lineTo(left + 12f * scale, top + 4f * scale)
            arrow.lineTo(left + 4f * scale, top + 12f * scale)
            arrow.lineTo(left + 12f * scale, top + 20f * scale)
            arrow.lineTo(left + 13.41f * scale, top + 18.59f * scale)
            arrow.lineTo(left + 7.83f * scale, top + 13f * scale)
            arrow.lineTo(left + 20f * scale, top + 13f * scale)
            arrow.close()
            paint.style = Paint.Style.FILL
            paint.color = owner.ON_ACCENT
            canvas.drawPath(arrow, paint)
        }
    }
