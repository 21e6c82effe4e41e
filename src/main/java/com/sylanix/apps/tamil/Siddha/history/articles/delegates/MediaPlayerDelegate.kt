/*
 * Callback that reports a play tap with the row position and that row's play/pause image view.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.delegates

import android.widget.ImageView

interface MediaPlayerDelegate {
    fun onPlay(position: Int, playOrPauseButtonImageView: ImageView)
}
