/*
 * Holds a laid-out chapter page. The parser appends PageCommands in reading order, each with
 * PageLines whose tops count from the top of the page body. graphicElements starts empty for the
 * drawing code to fill. imageHeight stays 0 for text elements.
 */
package com.sylanix.apps.tamil.Siddha.history.reader.data

import com.sylanix.apps.tamil.Siddha.history.CommandType

/**
 * One laid-out line of a command: its text (or image file), its top within the page body, its
 * height and its text size.
 */
class PageLine(val text: String, val top: Float, val height: Float, val textSize: Float)

/**
 * The part of a section file's line that falls on a page: script is its text on this page.
 */
class PageCommand(val type: CommandType, val script: String, val lines: List<PageLine>)

/**
 * A page of a chapter. graphicElements caches what the engine draws, in its colours; it is
 * cleared when the colours change.
 */
class PageVO(val heading: String) {
    val commands = mutableListOf<PageCommand>()
    val graphicElements = mutableListOf<GraphicElement>()
}

/**
 * A text drawn at a place in a colour, or an image file drawn into a box.
 */
class GraphicElement(
    val text: String, val x: Float, val y: Float, val textSize: Float, val color: Int,
    val bold: Boolean, val imageHeight: Float = 0f
)
