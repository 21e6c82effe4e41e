/*
 * Binds the Home tab to its feed endpoint and hands keyword taps to ArticlesHomeKeywordHandler,
 * which is built with both this fragment and the host activity.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.fragments

import androidx.fragment.app.FragmentActivity

/**
 * The Home tab: the categories to browse and the featured articles.
 */
class ArticlesHomeFragment : ArticlesFeedFragment("http://api.articles.example/articles/home") {

    override fun keywordHandler(activity: FragmentActivity): (String) -> Unit = ArticlesHomeKeywordHandler(this, activity)

    companion object {
        fun newInstance() = ArticlesHomeFragment()
    }
}
