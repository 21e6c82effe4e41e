/*
 * Every callback gets the tab's CategoryData and the tapped row's position in that tab, so one
 * handler serves all the tabs.
 */
package com.sylanix.apps.tamil.Siddha.history.delegates

import com.sylanix.apps.tamil.Siddha.history.data.CategoryData

/**
 * A tap on a store row, on its read button or on its listen button.
 */
interface LaunchBookDelegate {
    fun bookClicked(category: CategoryData, position: Int)
    fun readBookClicked(category: CategoryData, position: Int)
    fun listenBookClicked(category: CategoryData, position: Int)
}
