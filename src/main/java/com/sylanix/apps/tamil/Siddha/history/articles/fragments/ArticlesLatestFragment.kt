/*
 * Binds the New tab to its feed endpoint; keyword taps go to ArticlesLatestKeywordHandler, built
 * with this fragment and the host activity.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.fragments

import androidx.fragment.app.FragmentActivity

/**
 * The New tab: the newest articles first.
 */
class ArticlesLatestFragment : ArticlesFeedFragment("http://api.articles.example/articles/latest") {

    override fun keywordHandler(activity: FragmentActivity): (String) -> Unit = ArticlesLatestKeywordHandler(this, activity)
}
