/*
 * setDialog makes the dialog ignore back presses and outside taps, so only code can close it.
 * setProgress moves the bar and writes the number with a percent sign, for example 42 shows "42%".
 * Call both after show().
 */
package com.sylanix.apps.tamil.Siddha.history.dialog

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.sylanix.apps.tamil.Siddha.history.R

/**
 * The progress of a download, in percent.
 */
class ProgressBarDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_progress) {

    fun setDialog(title: String, message: String) {
        setCancelable(false)
        findViewById<TextView>(R.id.progressDialogTitleTxt).text = title
        findViewById<TextView>(R.id.progressDialogMessageTxt).text = message
    }

    fun setProgress(progress: Int) {
        findViewById<ProgressBar>(R.id.progressDialogBar).progress = progress
        findViewById<TextView>(R.id.progressDialogPercentTxt).text = "$progress%"
    }
}
