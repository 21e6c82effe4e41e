/*
 * One Robolectric test with no assertions of its own: it fails only when a wait times out, and
 * otherwise writes the toolbar title, tab labels and row texts to standard output.
 */
package com.sylanix.apps.tamil.Siddha.history

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: Robolectric is the host that loads the app. It starts the launcher activity with the
 * stub server running, runs the main looper until the store's tabs are shown (the server's newer
 * store included) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        // Tabs alone are not enough here; a StoreVersion above 0 is also needed, and 0 is what
        // that key reads as while it is absent.
        waitFor("the store's tabs") { tabs.tabCount > 0 && prefs.getInt("StoreVersion", 0) > 0 }
        val rows = activity.findViewById<RecyclerView>(R.id.articles_home_list)
        // childCount holds only the rows RecyclerView has laid out, so this equality needs the
        // whole first category to fit the 1200dp height set in @Config.
        waitFor("the first tab's rows") { rows.childCount == app.storeData.categories[0].pageData.size }

        println("toolbar: " + activity.findViewById<Toolbar>(R.id.book_launch_toolbar).title)
        println("tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        for (i in 0 until rows.childCount) {
            println("row: " + textsIn(rows.getChildAt(i)).filter { it.isNotBlank() }.joinToString(" / "))
        }
    }
}
