package com.sylanix.apps.tamil.Siddha.history.data

/**
 * A promoted app in the store's promo tab; id is its store package name.
 */
class AppData(var id: String = "", title: String = "", desc: String = "") : PagerData(title, desc)
