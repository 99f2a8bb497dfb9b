// Stand-in for the AkDanmaku renderer (com.kuaishou:akdanmaku, served by no registry here): a plain renderer
// that draws the danmaku text it is given over the video, with only the members the app calls. The private
// fields and methods the app reaches by reflection keep their names (see core/media/danmaku/DanmakuEngineReflection).
package com.kuaishou.akdanmaku.render

import android.graphics.Canvas
import android.graphics.Paint
import com.kuaishou.akdanmaku.data.DanmakuItem

/** Draws an item's text at its rect, with a thin dark outline so it reads on any frame. */
class SimpleRenderer {
    fun draw(canvas: Canvas, item: DanmakuItem, paint: Paint) {
        val baseline = item.rect.bottom - paint.descent()
        val fill = paint.color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = 0x99000000.toInt()
        canvas.drawText(item.data.content, item.rect.left, baseline, paint)
        paint.style = Paint.Style.FILL
        paint.color = fill
        canvas.drawText(item.data.content, item.rect.left, baseline, paint)
    }
}
