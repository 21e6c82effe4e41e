/*
 * Hands this view's canvas to a RenderingEngine to draw one page, and draws nothing until both
 * page and engine have been set.
 */
package com.sylanix.apps.tamil.Siddha.history.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.sylanix.apps.tamil.Siddha.history.reader.data.PageVO
import com.sylanix.apps.tamil.Siddha.history.reader.utils.RenderingEngine

/**
 * Draws a single page with the rendering engine.
 */
class PaperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs) {


    /**
     * These are plain properties, so assigning them does not redraw the view on its own.
     */
    var page: PageVO? = null
    var engine: RenderingEngine? = null
    var pageIndex: Int = 0
    var totalPages: Int = 0

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null && page != null && engine != null) {
            // Passes pageIndex and totalPages to the engine unchanged.
            engine?.renderPage(pageIndex, page!!, canvas, context, totalPages)
        }
    }
}
