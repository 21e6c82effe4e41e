/*
 * Holds no state of its own: app and prefs are getters, re-read on each use, so they follow the
 * application Robolectric made for the running test. waitFor lets worker threads run while the
 * main looper handles what they post; the dialog helpers act on the dialog ShadowDialog saw last,
 * so pressAlertButton needs an AlertDialog showing.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/*
 * What the tests share: the app as Robolectric made it, waiting for the stub server's answers on the
 * main looper, and reading what dialogs and screens show.
 */

val app: ReaderApplication get() = RuntimeEnvironment.getApplication() as ReaderApplication

val prefs: SharedPreferences get() = app.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

/** Runs the main looper until the condition holds; worker threads answer in the meantime. */
fun waitFor(what: String, timeoutMillis: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Runs the main-looper tasks due so far, including what worker threads have posted, before
        // the condition is tried.
        ShadowLooper.idleMainLooper()
        if (condition()) return
        // Checked only after the condition fails, so a late success still returns; fail throws and
        // ends the loop.
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The dialog most recently shown, if it is still showing. */
fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** The message of the alert dialog now showing. */
fun shownAlertMessage(): String? =
    (shownDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Presses a button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the alert dialog now showing. */
fun pressAlertButton(which: Int) {
    (shownDialog() as AlertDialog).getButton(which).performClick()
    // The button's listener and the dismissal reach the main looper as messages, so idling here
    // lets the caller see them done.
    ShadowLooper.idleMainLooper()
}

/** The activity that the app asked to start last, taken off Robolectric's list. */
fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

/** Every text shown under the view, in layout order. */
fun textsIn(view: View): List<String> = if (view.visibility != View.VISIBLE) listOf() else when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { textsIn(view.getChildAt(it)) }
    else -> listOf()
}
