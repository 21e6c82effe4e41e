package com.sylanix.apps.tamil.Siddha.history.data

/**
 * One row of a store tab: a book or a promoted app.
 */
open class PagerData(var title: String = "", var desc: String = "")
