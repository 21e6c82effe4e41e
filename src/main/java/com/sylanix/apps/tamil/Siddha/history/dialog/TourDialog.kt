/*
 * Shows an eight-step, full-screen walkthrough of reader gestures and toolbar actions, and the
 * user can leave it only through its own buttons. onCreate strips the title, makes the background
 * transparent and sizes the window to the display, and onWindowFocusChanged applies that size
 * again. setDialog keeps a step counter captured by the pagination button's callback: each press
 * shows the next hint and page label, and the press after step 7 closes the tour. Both the close
 * button and that final press dismiss the dialog and then call the caller's dismiss handler.
 */
package com.sylanix.apps.tamil.Siddha.history.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.buttonPress
import com.sylanix.apps.tamil.Siddha.history.clickAnimation

class TourDialog(private val activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {

        // A window feature has to be requested before content is added, so this comes ahead of
        // super.onCreate and setContentView.
        window?.requestFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tour)

        // A transparent window background lets the layout's own drawing show without the default
        // dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.apply {
            val params = WindowManager.LayoutParams()
            params.copyFrom(attributes)
            // Width and height are the full display size in pixels, so the overlay covers the
            // whole screen instead of wrapping its content.
            params.width = this@TourDialog.context.resources.displayMetrics.widthPixels
            params.height = this@TourDialog.context.resources.displayMetrics.heightPixels
            attributes = params
            setGravity(Gravity.CENTER)

        }

        // Back presses and outside touches cannot close the tour, so only the close button or the
        // last step ends it.
        setCancelable(false)
    }

    override fun show() {
        // Showing a dialog for an activity that is already finishing can fail, so the show is
        // skipped in that case.
        if (!activity.isFinishing) {
            super.show()

        }
    }

    fun setDialog(dismissHandler:()->Unit){

        // The counter lives inside this call and is captured by the button callback; step 0 is
        // whatever the layout shows first, and each setDialog call starts again at 0.
        var currentTourIndex = 0
        clickAnimation(findViewById(R.id.closeBtn),context) {
            dismiss()
            dismissHandler()
        }

        buttonPress(findViewById(R.id.paginationBtn),context) {
            currentTourIndex += 1
            // Reaching 8 after the seventh step closes the tour the same way the close button
            // does.
            if (currentTourIndex == 8){
                dismiss()
                dismissHandler()
            } else {
                // The label is one ahead of the index: after the first press the index is 1 and
                // the text reads "2 of 8".
                findViewById<TextView>(R.id.paginationTextView).text = "${currentTourIndex+1} of 8"
                when (currentTourIndex){
                    1 -> {
                        // 1. swipe to next page
                        findViewById<ImageView>(R.id.hintImage).setImageDrawable(ContextCompat.getDrawable(context,R.drawable.hand_left))
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_swipe_to_next_page)
                    }
                    2 -> {
                        // 2. swipe to previous page
                        findViewById<ImageView>(R.id.hintImage).setImageDrawable(ContextCompat.getDrawable(context,R.drawable.hand_right))
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_swipe_to_previous_page)
                    }
                    // From step 3 on, each step hides the previous hint view before showing its
                    // own, so only one hint image is visible at any time.
                    3 -> {
                        // 3. menu in nav drawer
                        findViewById<ImageView>(R.id.hintImage).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.hintMenuNavDrawer).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_menu_click_message)
                    }
                    4 -> {
                        // 4. search
                        findViewById<ImageView>(R.id.hintMenuNavDrawer).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.hintMenuSearch).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_search_book_message)
                    }
                    5 -> {
                        // 5. bookmark
                        findViewById<ImageView>(R.id.hintMenuSearch).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.hintMenuBookmark).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_bookmark_message)
                    }
                    6 -> {
                        // 6. rotate
                        findViewById<ImageView>(R.id.hintMenuBookmark).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.hintMenuRotate).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_change_orientation_message)
                    }
                    7 -> {
                        // 7. tools
                        findViewById<ImageView>(R.id.hintMenuRotate).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.hintMenuTools).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_change_color_message)
                        // The relabel marks the last step, since the next press takes the index to
                        // 8 and closes the tour.
                        findViewById<Button>(R.id.paginationBtn).text = "FINISH"
                    }
                    else -> {
                    }
                }
            }

        }


    }

    /**
     * The current display size is read again whenever focus returns, so a change in screen size
     * since onCreate, such as after rotation, is applied to the window.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            window?.apply {
                val params = WindowManager.LayoutParams()
                params.copyFrom(attributes)
                params.width = this@TourDialog.context.resources.displayMetrics.widthPixels
                params.height = this@TourDialog.context.resources.displayMetrics.heightPixels
                attributes = params
                setGravity(Gravity.CENTER)

            }

        }
    }
}
