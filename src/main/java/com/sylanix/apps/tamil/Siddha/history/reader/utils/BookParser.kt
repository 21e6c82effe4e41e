/*
 * loadChapter reads the whole section file and keeps the trimmed, non-blank lines of the wanted
 * chapter. It turns each line into a command with its font size and spreads the command's rows
 * over pages of fixed body height, starting a new page whenever the next row would overflow. wrap
 * measures text with the caller's Paint, whose text size loadChapter sets first. An unreadable
 * file, or a chapter that is never reached, gives null.
 */
package com.sylanix.apps.tamil.Siddha.history.reader.utils

import android.content.res.AssetManager
import android.graphics.Paint
import com.sylanix.apps.tamil.Siddha.history.CommandType
import com.sylanix.apps.tamil.Siddha.history.log
import com.sylanix.apps.tamil.Siddha.history.reader.data.ChapterVO
import com.sylanix.apps.tamil.Siddha.history.reader.data.PageCommand
import com.sylanix.apps.tamil.Siddha.history.reader.data.PageLine
import com.sylanix.apps.tamil.Siddha.history.reader.data.PageVO
import java.io.File

/**
 * Reads a chapter of a section file and lays it out into pages.
 *
 * A section file holds its chapters one after another: "~~chapter~~<n>" starts chapter n (lines
 * before the first marker belong to chapter 1), "~~title~~<text>", "~~heading~~<text>" and
 * "~~image~~<file>" are directives, and every other non-empty line is a paragraph. The packaged
 * book's files are assets; the others are files, with their images in assetsFolder.
 */
class BookParser(private val file: String, private val assetsFolder: String, private val assetManager: AssetManager) {

    fun loadChapter(
        isPackagedBook: Boolean, chapterId: Int, paint: Paint, width: Float, height: Float,
        pageHeadingFontSize: Float, titleFontSize: Float, headerFontSize: Float, fontSize: Float, lineSpacing: Float
    ): ChapterVO? {
        // Any read error, such as a missing asset or file, is logged and gives null.
        val lines = try {
            (if (isPackagedBook) assetManager.open(file) else File(file).inputStream()).bufferedReader().use { it.readLines() }
        } catch (e: Exception) {
            log("can't read $file: $e")
            return null
        }
        var current = 1
        var found = false
        val content = mutableListOf<String>()
        for (line in lines) {
            if (line.startsWith(CHAPTER)) {
                // A marker whose number does not read keeps the current chapter, so its lines run
                // on into that chapter; marker lines are never kept as content.
                current = line.removePrefix(CHAPTER).trim().toIntOrNull() ?: current
            } else if (current == chapterId && line.isNotBlank()) {
                content.add(line.trim())
            }
            // found also turns true on the marker line that starts the chapter, so a chapter with
            // no lines still gives one empty page. An empty file gives null even for chapter 1.
            if (current == chapterId) found = true
        }
        if (!found) return null

        val heading = content.firstOrNull { it.startsWith(HEADING) }?.removePrefix(HEADING) ?: ""
        // The body leaves room for four page-heading font sizes, for example height 1000 and size
        // 20 leave 920.
        val bodyHeight = height - pageHeadingFontSize * 4
        val pages = mutableListOf(PageVO(heading))
        var top = 0f
        for (line in content) {
            // Unknown "~~" directives are skipped, and an image's script is its full path:
            // assetsFolder plus the file name.
            val (type, script, size) = when {
                line.startsWith(TITLE) -> Triple(CommandType.Title, line.removePrefix(TITLE), titleFontSize)
                line.startsWith(HEADING) -> Triple(CommandType.Heading, line.removePrefix(HEADING), headerFontSize)
                line.startsWith(IMAGE) -> Triple(CommandType.Image, assetsFolder + line.removePrefix(IMAGE), fontSize)
                line.startsWith("~~") -> continue
                else -> Triple(CommandType.Paragraph, line, fontSize)
            }
            paint.textSize = size
            val rows = if (type == CommandType.Image) listOf(script) else wrap(script, paint, width)
            // An image takes one row 0.6 of the width tall, for example 300 for width 500; a text
            // row is its font size plus the line spacing.
            val rowHeight = if (type == CommandType.Image) width * 0.6f else size + lineSpacing
            var placed = mutableListOf<PageLine>()
            for (row in rows) {
                // top > 0 keeps a row taller than the body on a fresh page instead of breaking
                // again. With a body of 920 and rows of 40, 23 rows fit and the 24th starts a new
                // page.
                if (top + rowHeight > bodyHeight && top > 0f) {
                    // Rows placed so far stay on the old page as one command, so a paragraph split
                    // across pages becomes two commands.
                    if (placed.isNotEmpty()) pages.last().commands.add(PageCommand(type, placed.joinToString(" ") { it.text }, placed))
                    placed = mutableListOf()
                    pages.add(PageVO(heading))
                    top = 0f
                }
                placed.add(PageLine(row, top, rowHeight, size))
                top += rowHeight
            }
            if (placed.isNotEmpty()) pages.last().commands.add(PageCommand(type, placed.joinToString(" ") { it.text }, placed))
            // a paragraph ends with half a line of space
            top += lineSpacing / 2
        }
        return ChapterVO(pages)
    }

    /** Breaks the text into rows no wider than width, between words where it can. */
    private fun wrap(text: String, paint: Paint, width: Float): List<String> {
        val rows = mutableListOf<String>()
        var row = ""
        // Empty pieces are dropped, so runs of spaces collapse to one.
        for (word in text.split(' ').filter { it.isNotEmpty() }) {
            val candidate = if (row.isEmpty()) word else "$row $word"
            if (paint.measureText(candidate) <= width) {
                row = candidate
                continue
            }
            if (row.isNotEmpty()) rows.add(row)
            row = word
            while (paint.measureText(row) > width && row.length > 1) {
                // A word too wide to fit alone is cut to its longest fitting prefix, never shorter
                // than one character. If four letters fit, "abcdefghij" gives the rows "abcd" and
                // "efgh" and leaves "ij", which the next word may join.
                var cut = row.length - 1
                while (cut > 1 && paint.measureText(row, 0, cut) > width) cut--
                rows.add(row.substring(0, cut))
                row = row.substring(cut)
            }
        }
        if (row.isNotEmpty()) rows.add(row)
        return rows
    }

    private companion object {
        const val CHAPTER = "~~chapter~~"
        const val TITLE = "~~title~~"
        const val HEADING = "~~heading~~"
        const val IMAGE = "~~image~~"
    }
}
