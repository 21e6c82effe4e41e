/*
 * Turns a laid-out page into positioned graphic elements the first time it is drawn, then paints
 * those elements onto a canvas with a centred page counter at the bottom. buildElements fills
 * page.graphicElements only when that list is empty, so each element keeps the colour it was given
 * when it was built. Both building and drawing change the shared Paint's size, colour and
 * typeface. renderPage saves the typeface and puts it back afterwards.
 */
package com.sylanix.apps.tamil.Siddha.history.reader.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.sylanix.apps.tamil.Siddha.history.CommandType
import com.sylanix.apps.tamil.Siddha.history.reader.data.GraphicElement
import com.sylanix.apps.tamil.Siddha.history.reader.data.PageVO

/**
 * Draws a page laid out by BookParser: the chapter's heading above, the page's lines in the font
 * colour (titles centred, titles and headings bold), images in their boxes, and the page number
 * below in the secondary colour. The lines are turned into graphic elements once per page and
 * colour. The text sizes come with the laid-out lines; is2Column marks books with images.
 */
class RenderingEngine(
    private val paint: Paint,
    private val lineSpacing: Float,
    titleFontSize: Float,
    headerFontSize: Float,
    fontSize: Float,
    private val pageHeadingFontSize: Float,
    private val width: Float,
    private var fontColor: Int,
    private var secondaryColor: Int,
    private val leftMargin: Float,
    private val topMargin: Float,
    val is2Column: Boolean
) {

    /**
     * Only elements built after this call and the page counter use the new colours; elements
     * already cached on a page keep their old colour.
     */
    fun setFontColor(primary: Int, secondary: Int) {
        fontColor = primary
        secondaryColor = secondary
    }

    fun renderPage(pageIndex: Int, page: PageVO, canvas: Canvas, context: Context, totalPages: Int) {
        // Elements are built on the first draw of a page and reused on every later draw.
        if (page.graphicElements.isEmpty()) buildElements(page)
        // Bold faces are derived from this base typeface, which is restored after the loop so the
        // next page does not start out bold.
        val typeface = paint.typeface
        for (element in page.graphicElements) {
            // An element with a positive imageHeight is an image box, not text.
            if (element.imageHeight > 0f) {
                drawImage(element, canvas, context)
                continue
            }
            paint.textSize = element.textSize
            paint.color = element.color
            paint.typeface = if (element.bold) Typeface.create(typeface, Typeface.BOLD) else typeface
            canvas.drawText(element.text, element.x, element.y, paint)
        }
        paint.typeface = typeface
        paint.textSize = pageHeadingFontSize
        paint.color = secondaryColor
        // For example, "3 / 120" is centred across the text width, with its baseline one heading
        // size above the bottom of the canvas.
        val number = "$pageIndex / $totalPages"
        canvas.drawText(number, leftMargin + (width - paint.measureText(number)) / 2,
            canvas.height - pageHeadingFontSize, paint)
    }

    private fun buildElements(page: PageVO) {
        // With topMargin 40 and heading size 20, the heading baseline is at 70 and the body starts
        // at 80.
        val bodyTop = topMargin + pageHeadingFontSize * 2
        page.graphicElements.add(GraphicElement(page.heading, leftMargin, topMargin + pageHeadingFontSize * 1.5f,
            pageHeadingFontSize, secondaryColor, false))
        for (command in page.commands) {
            for (line in command.lines) {
                if (command.type == CommandType.Image) {
                    // For an image, text holds the image path, y is the top of the box and
                    // line.height is its height.
                    page.graphicElements.add(GraphicElement(line.text, leftMargin, bodyTop + line.top, 0f, fontColor, false, line.height))
                    continue
                }
                paint.textSize = line.textSize
                // The paint's size is set first so measureText matches the line. The y below is a
                // baseline, so textSize is added to the line's top. Every type except Paragraph is
                // drawn bold.
                val x = if (command.type == CommandType.Title) leftMargin + (width - paint.measureText(line.text)) / 2 else leftMargin
                page.graphicElements.add(GraphicElement(line.text, x, bodyTop + line.top + line.textSize, line.textSize,
                    fontColor, command.type != CommandType.Paragraph))
            }
        }
    }

    private fun drawImage(element: GraphicElement, canvas: Canvas, context: Context) {
        val bitmap = try {
            // A path beginning with "/" is read from storage; any other path is an asset. If
            // decoding fails or throws, the image is skipped.
            if (element.text.startsWith("/")) BitmapFactory.decodeFile(element.text)
            else context.assets.open(element.text).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return
        // The image is scaled to fit both the width and the box height less lineSpacing. With
        // width 800, a box of 330, spacing 30 and a 400×600 bitmap, the scale is min(2, 0.5) =
        // 0.5, so a 200×300 image is drawn at x + 300.
        val scale = minOf(width / bitmap.width, (element.imageHeight - lineSpacing) / bitmap.height)
        val left = element.x + (width - bitmap.width * scale) / 2
        canvas.drawBitmap(bitmap, null, RectF(left, element.y, left + bitmap.width * scale, element.y + bitmap.height * scale), null)
    }
}
