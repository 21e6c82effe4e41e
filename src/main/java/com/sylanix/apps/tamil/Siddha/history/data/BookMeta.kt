package com.sylanix.apps.tamil.Siddha.history.data

/**
 * The meta file of a book: its sections and how the reader and the player show it.
 */
class BookMeta(
    val id: Int,
    val title: String,
    val hasImages: Boolean,
    val audioTitleColor: String?,
    val sections: List<SectionMeta>
)
