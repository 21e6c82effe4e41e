package com.sylanix.apps.tamil.Siddha.history.data

/**
 * A book of the store. downloadSize is the zip's size in KB.
 */
class BookData(
    var id: Int = 0,
    title: String = "",
    var author: String = "",
    var published: String = "",
    desc: String = "",
    var tags: List<String> = listOf(),
    var comments: List<String> = listOf(),
    var downloadSize: Int = 0,
    var isAudioBook: Boolean = false
) : PagerData(title, desc)
