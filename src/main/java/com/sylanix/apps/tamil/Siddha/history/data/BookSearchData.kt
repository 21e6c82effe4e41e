package com.sylanix.apps.tamil.Siddha.history.data

/**
 * A line of a book that holds the searched word, with where it stands.
 */
class BookSearchData(
    val sectionTitle: String,
    val chapterTitle: String,
    val lineContent: String,
    val sectionIndex: Int,
    val chapterIndex: Int
)
