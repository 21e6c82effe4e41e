/*
 * Offers six durations on a NumberPicker whose index, not its shown text, picks the entry in the
 * minutes array. Set writes the shared timer globals and then runs the caller's callback, so
 * setDialog must follow show() for its lookups to find views.
 */
package com.sylanix.apps.tamil.Siddha.history.dialog

import android.app.Activity
import android.widget.Button
import android.widget.NumberPicker
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.audioBookMediaPlayerEndTimer
import com.sylanix.apps.tamil.Siddha.history.audioBookMediaPlayerTotalPlayedTime
import com.sylanix.apps.tamil.Siddha.history.isAudioBookMediaPlayerTimerActive

/**
 * Picks the sleep timer's minutes of playing and starts it.
 */
class AudioBookMediaPlayerTimerDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_audio_timer) {

    fun setDialog(onSet: () -> Unit) {
        val picker = findViewById<NumberPicker>(R.id.timerDialogPicker)
        val minutes = arrayOf(5, 10, 15, 30, 45, 60)
        picker.minValue = 0
        picker.maxValue = minutes.size - 1
        picker.displayedValues = minutes.map { "$it" }.toTypedArray()
        // Index 2 starts the picker on 15 minutes.
        picker.value = 2
        findViewById<Button>(R.id.timerDialogSetBtn).setOnClickListener {
            // Minutes become milliseconds, for example index 3 gives 30 × 60000 = 1800000. The
            // played time is reset so the timer counts from now, and the flag is set before the
            // dialog closes and onSet runs.
            audioBookMediaPlayerEndTimer = minutes[picker.value] * 60000
            audioBookMediaPlayerTotalPlayedTime = 0
            isAudioBookMediaPlayerTimerActive = true
            dismiss()
            onSet()
        }
        findViewById<Button>(R.id.timerDialogCancelBtn).setOnClickListener { dismiss() }
    }
}
