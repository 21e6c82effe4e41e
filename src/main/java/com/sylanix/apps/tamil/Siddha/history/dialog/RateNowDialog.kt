/*
 * Offers three rating choices, and each button dismisses the dialog before it runs its matching
 * callback, so a callback that opens another screen starts with this one already closed; setDialog
 * must run before the buttons respond.
 */
package com.sylanix.apps.tamil.Siddha.history.dialog

import android.app.Activity
import android.widget.Button

import com.sylanix.apps.tamil.Siddha.history.R

class RateNowDialog (mContext: Activity) : AppDialog(mContext,R.layout.dialog_rate_now) {

    fun setDialog(rateNowHandler:()->Unit,rateLaterHandler:()->Unit,notRatingHandler:()->Unit){

        findViewById<Button>(R.id.rateNowDialogBtn).setOnClickListener {
            dismiss()
            rateNowHandler()
        }


        findViewById<Button>(R.id.rateLaterDialogBtn).setOnClickListener {
            dismiss()
            rateLaterHandler()
        }


        findViewById<Button>(R.id.notRatingDialogBtn).setOnClickListener {
            dismiss()
            notRatingHandler()
        }


    }
}
