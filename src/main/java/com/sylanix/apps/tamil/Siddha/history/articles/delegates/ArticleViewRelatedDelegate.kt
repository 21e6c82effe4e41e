/*
 * Callback that reports a clicked related article by its id only.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.delegates

interface ArticleViewRelatedDelegate {
    fun articleClicked(id: Int)
}
