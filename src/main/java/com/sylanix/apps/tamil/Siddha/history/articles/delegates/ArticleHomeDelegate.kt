/*
 * Callback that reports a clicked article by id, with a search string and an article type.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.delegates

import com.sylanix.apps.tamil.Siddha.history.ArticleType

interface ArticleHomeDelegate {
    fun articleClicked(id: Int, searchString: String, type: ArticleType)
}
