/*
 * Receives the adapter position of the tapped chapter row, counted from 0.
 */
package com.sylanix.apps.tamil.Siddha.history.delegates

/**
 * A tap on a chapter row of the player's list.
 */
interface AudioBookMediaPlayerChapterDelegate {
    fun onClickChapter(adapterPosition: Int)
}
