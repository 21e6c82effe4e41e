package com.sylanix.apps.tamil.Siddha.history.reader.data

/**
 * A chapter laid out into pages.
 */
class ChapterVO(val pages: List<PageVO>)
