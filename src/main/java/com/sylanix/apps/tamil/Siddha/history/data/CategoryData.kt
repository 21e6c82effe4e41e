package com.sylanix.apps.tamil.Siddha.history.data

/**
 * One tab of the store with its rows.
 */
class CategoryData(var title: String = "", var pageData: List<PagerData> = listOf())
