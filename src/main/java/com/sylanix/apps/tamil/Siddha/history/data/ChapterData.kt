package com.sylanix.apps.tamil.Siddha.history.data

/**
 * An audio chapter of a book; chapterDuration is in milliseconds, 0 when the chapter has no audio.
 */
class ChapterData(val sectionId: Int, val chapterId: Int, val chapterName: String, val chapterDuration: Int)
