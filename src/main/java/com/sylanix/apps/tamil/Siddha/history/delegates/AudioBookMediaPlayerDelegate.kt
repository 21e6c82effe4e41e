/*
 * Callbacks the playback side makes to refresh the player screen; the ongoing and buffering values
 * it passes are in milliseconds.
 */
package com.sylanix.apps.tamil.Siddha.history.delegates

/**
 * What the playback service tells the player screen.
 */
interface AudioBookMediaPlayerDelegate {
    fun updatePlayButton()
    fun updateOnGoingTime(milliseconds: Int)
    fun updateTotalTime()
    fun updatePlaybackSpeedButton()
    fun updateBufferingStatus(milliSeconds: Int)
    fun updateRecyclerViewAdapter()
    fun updateTimerStatus()
    fun showToast(message: String)
    fun showAdAfterChapter()
}
