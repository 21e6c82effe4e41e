/*
 * One call both rebuilds every tab and selects tabIndex among the rebuilt ones.
 */
package com.sylanix.apps.tamil.Siddha.history.delegates

/**
 * Rebuilds the launch screen's tabs and returns to the given one.
 */
interface LaunchRefreshDelegate {
    fun refreshLaunch(tabIndex: Int)
}
