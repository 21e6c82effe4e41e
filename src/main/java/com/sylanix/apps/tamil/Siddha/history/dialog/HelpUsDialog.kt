/*
 * Pairs each button id with its action and wires all three in one loop. Each click dismisses the
 * dialog before running its action, so the dialog is already gone when the action runs. Close only
 * dismisses.
 */
package com.sylanix.apps.tamil.Siddha.history.dialog

import android.app.Activity
import android.widget.Button
import com.sylanix.apps.tamil.Siddha.history.R

/**
 * Rate, mail or more apps; each closes the dialog first.
 */
class HelpUsDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_help_us) {

    fun setDialog(rate: () -> Unit, mail: () -> Unit, moreApps: () -> Unit) {
        listOf(R.id.helpUsRateBtn to rate, R.id.helpUsMailBtn to mail, R.id.helpUsMoreAppsBtn to moreApps)
            .forEach { (id, action) ->
                findViewById<Button>(id).setOnClickListener {
                    dismiss()
                    action()
                }
            }
        findViewById<Button>(R.id.helpUsCloseBtn).setOnClickListener { dismiss() }
    }
}
