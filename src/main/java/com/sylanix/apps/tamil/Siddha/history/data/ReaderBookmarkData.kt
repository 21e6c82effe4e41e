/*
 * Parses the two record layouts into the same fields and writes the position and page settings as
 * reader extras. setValuesToIntent leaves out the titles and the page text, which only the
 * bookmark record fills. Both parsers split on "~" and return null when too few fields arrive or a
 * number does not read. Both take the orientation flag as true only for the text "true", in any
 * case.
 */
package com.sylanix.apps.tamil.Siddha.history.data

import android.content.Intent

/**
 * A reading position with its page settings: a shelf record of "StoreShelfBooks"
 * (id~section~chapter~page~background~fontSize~fontFace~orientation) or a page bookmark of
 * "PrefReaderBookmarks", which also holds the section and chapter titles and the page's text.
 */
class ReaderBookmarkData(
    val bookId: Int,
    val sectionId: Int,
    val chapterId: Int,
    val pageId: Int,
    val backgroundId: Int,
    val fontSize: Int,
    val fontFace: Int,
    val screenOrientation: Boolean,
    val sectionTitle: String = "",
    val chapterTitle: String = "",
    val content: String = ""
) {
    fun setValuesToIntent(intent: Intent) {
        intent.putExtra("BookId", bookId)
        intent.putExtra("SectionId", sectionId)
        intent.putExtra("ChapterId", chapterId)
        intent.putExtra("PageId", pageId)
        intent.putExtra("BackgroundId", backgroundId)
        intent.putExtra("FontSize", fontSize)
        intent.putExtra("FontFace", fontFace)
        intent.putExtra("ScreenOrientation", screenOrientation)
    }

    companion object {
        /** Null for a record whose numbers do not read. */
        fun ofShelfRecord(record: String): ReaderBookmarkData? {
            val f = record.split("~")
            if (f.size < 8) return null
            return ReaderBookmarkData(
                f[0].toIntOrNull() ?: return null, f[1].toIntOrNull() ?: return null,
                f[2].toIntOrNull() ?: return null, f[3].toIntOrNull() ?: return null,
                f[4].toIntOrNull() ?: return null, f[5].toIntOrNull() ?: return null,
                f[6].toIntOrNull() ?: return null, f[7].toBoolean()
            )
        }

        /** bookId~sectionId~sectionTitle~chapterId~chapterTitle~pageId~background~fontSize~fontFace~orientation~content */
        fun ofBookmarkRecord(record: String): ReaderBookmarkData? {
            val f = record.split("~")
            if (f.size < 11) return null
            // The bookmark layout puts the titles at fields 2 and 4 and the text last. Fields from
            // 10 on are joined back with "~", so page text that holds "~" comes back whole:
            // "5~2~Intro~3~One~7~1~18~0~false~a~b" gives chapter 3, page 7 and text "a~b".
            return ReaderBookmarkData(
                f[0].toIntOrNull() ?: return null, f[1].toIntOrNull() ?: return null,
                f[3].toIntOrNull() ?: return null, f[5].toIntOrNull() ?: return null,
                f[6].toIntOrNull() ?: return null, f[7].toIntOrNull() ?: return null,
                f[8].toIntOrNull() ?: return null, f[9].toBoolean(),
                f[2], f[4], f.subList(10, f.size).joinToString("~")
            )
        }
    }
}
