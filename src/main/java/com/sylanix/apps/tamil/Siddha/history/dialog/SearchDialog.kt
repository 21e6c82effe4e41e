/*
 * Asks for a search term and passes it to the handler only when it has at least four characters;
 * shorter input keeps the dialog open and swaps in an error title and message.
 */
package com.sylanix.apps.tamil.Siddha.history.dialog

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.sylanix.apps.tamil.Siddha.history.R

class SearchDialog(mContext: Activity) : AppDialog(mContext,R.layout.dialog_search) {

    fun setDialog(message: String = "தங்கள் தேடுதல் வார்த்தையை தமிழில் தரவும்.", hint : String = "அன்னை",  handler : (String)->Unit){

        findViewById<TextView>(R.id.descDialogTxt).text = message
        findViewById<EditText>(R.id.searchEditText).hint = hint

        findViewById<Button>(R.id.cancelDialogBtn).setOnClickListener {
            dismiss()
        }
        findViewById<Button>(R.id.okDialogBtn).setOnClickListener {
            val searchValue = findViewById<EditText>(R.id.searchEditText).text.toString()
            // Length counts UTF-16 units, not visible letters, so text with combining marks can
            // pass with fewer visible characters; a three-unit entry changes the texts and keeps
            // the dialog open.
            if (searchValue.length < 4){
                findViewById<TextView>(R.id.titleDialogTxt).text = context.resources.getString(R.string.search_not_good)
                findViewById<TextView>(R.id.descDialogTxt).text = context.resources.getString(R.string.enter_atleast_four)
                findViewById<TextView>(R.id.descDialogTxt).setTextColor(ContextCompat.getColor(context,R.color.colorPrimaryDark))
            } else {
                dismiss()
                handler(searchValue)
            }
        }
    }
}
