/*
 * Both chapter lists start empty and are assigned after the section is built.
 */
package com.sylanix.apps.tamil.Siddha.history.data

/**
 * A section of a book: its chapter titles and, for audio books, its audio chapters.
 */
class SectionMeta(val id: Int, val title: String) {
    var chapters: List<String> = listOf()
    var audioChapters: List<ChapterData> = listOf()
}
