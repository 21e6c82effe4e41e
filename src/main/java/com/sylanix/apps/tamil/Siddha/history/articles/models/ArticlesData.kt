/*
 * type decides how a row is drawn; data starts as an empty JSONObject, so opt lookups on an
 * unfilled row return defaults.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.models

import com.sylanix.apps.tamil.Siddha.history.ArticleType
import org.json.JSONObject

/**
 * A row of an articles list: an article, or a category, tag, keyword or author to open.
 */
class ArticlesData(val type: ArticleType) {
    var data = JSONObject()
}
