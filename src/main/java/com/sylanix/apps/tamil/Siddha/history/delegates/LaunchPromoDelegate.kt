/*
 * appId is the promoted app's store package name, as AppData keeps it.
 */
package com.sylanix.apps.tamil.Siddha.history.delegates

/**
 * A tap on a promoted app, with its store id.
 */
interface LaunchPromoDelegate {
    fun promoClicked(appId: String)
}
