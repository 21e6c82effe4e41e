/*
 * Lets the reader change font size, font face, background mode and brightness with three spinners
 * and a seek bar, and reports each change as a raw position or progress number to callbacks the
 * caller supplies. setDialog applies the starting selections, setHandlers attaches the spinner
 * listeners, and setBrightness seeds and wires the seek bar. The spinners are shared between
 * setDialog and setHandlers, so the order of those two calls decides whether listeners are already
 * attached when the starting selections are applied.
 */
package com.sylanix.apps.tamil.Siddha.history.dialog

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner

import com.sylanix.apps.tamil.Siddha.history.R

class ReadSettingsDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_read_settings) {

    fun setDialog(fontSizeIndex: Int, fontFaceIndex: Int, backgroundIndex: Int) {
        setCancelable(true)

        findViewById<Button>(R.id.closeDialogBtn).setOnClickListener {
            dismiss()
        }

        // Each index is a position in that spinner's adapter and must be below its item count; the
        // false argument only turns off the selection animation.
        findViewById<Spinner>(R.id.spinnerFontSize).setSelection(fontSizeIndex, false)
        findViewById<Spinner>(R.id.spinnerFontFace).setSelection(fontFaceIndex, false)
        findViewById<Spinner>(R.id.spinnerMode).setSelection(backgroundIndex, false)


    }

    /**
     * Handlers get the selected position, not the item, so turning a position into an actual size,
     * face or mode is left to the caller.
     */
    fun setHandlers(fontSizeHandler: (Int)->Unit, fontFaceHandler: (Int)->Unit, backgroundHandler: (Int)->Unit){

        findViewById<Spinner>(R.id.spinnerFontSize).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(aView: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                fontSizeHandler(pos)
            }

            // No callback runs when nothing is selected, so the caller is told nothing in that
            // case.
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        findViewById<Spinner>(R.id.spinnerFontFace).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(aView: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                fontFaceHandler(pos)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        findViewById<Spinner>(R.id.spinnerMode).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(aView: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                backgroundHandler(pos)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

    }


    /**
     * Progress is set before this call's listener is attached, so seeding the bar does not reach
     * handler through it.
     */
    fun setBrightness(progress: Int, handler: (Int)->Unit, permissionHandler: ()->Unit) {


        findViewById<SeekBar>(R.id.seekbarBrightness).progress = progress

        findViewById<SeekBar>(R.id.seekbarBrightness).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progressValue: Int, fromUser: Boolean) {
                // This check filters out programmatic changes, such as the progress assignment
                // above on a later call while an older listener is still attached.
                if (fromUser) {
                    handler(progressValue)
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            // Runs once each time a touch on the bar ends, after every value from that drag has
            // already gone to handler.
            override fun onStopTrackingTouch(p0: SeekBar?) {

                permissionHandler()
            }
        })


    }
}
