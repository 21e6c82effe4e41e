/*
 * Builds its AdView together with the dialog but puts it into the ad slot only in onCreate, so ad
 * calls made before the first show() load or hide a view that is not yet on screen. Yes closes the
 * dialog before running the exit callback; No only closes it.
 */
package com.sylanix.apps.tamil.Siddha.history.dialog

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.sylanix.apps.tamil.Siddha.history.R

/**
 * Asks before leaving the app, with an ad in its slot while ads are on.
 */
class ExitDialog(activity: Activity) : AppDialog(activity, R.layout.dialog_exit) {
    private val nativeAd = AdView(activity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<FrameLayout>(R.id.exitDialogAdLayout).addView(nativeAd)
    }

    fun refreshNativeAd() {
        nativeAd.loadAd(AdRequest.Builder().build())
    }

    fun removeNativeAd() {
        // GONE also frees the slot's space in the layout.
        nativeAd.visibility = View.GONE
    }

    fun setDialog(onExit: () -> Unit) {
        findViewById<Button>(R.id.exitDialogYesBtn).setOnClickListener {
            dismiss()
            onExit()
        }
        findViewById<Button>(R.id.exitDialogNoBtn).setOnClickListener { dismiss() }
    }
}
