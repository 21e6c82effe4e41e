/*
 * Base of the app's dialogs. onCreate drops the title bar before super.onCreate and
 * setContentView, because the window needs the feature before content exists, and then sizes the
 * window to full width. Views exist only after onCreate, which show() triggers.
 */
package com.sylanix.apps.tamil.Siddha.history.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window

/**
 * A dialog showing the given layout; its views can be looked up once show() has returned.
 */
open class AppDialog(activity: Activity, private val layout: Int) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(layout)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
