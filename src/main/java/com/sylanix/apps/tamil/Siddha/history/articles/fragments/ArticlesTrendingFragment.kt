package com.sylanix.apps.tamil.Siddha.history.articles.fragments

/**
 * The Trending tab: the most viewed articles.
 */
class ArticlesTrendingFragment : ArticlesFeedFragment("http://api.articles.example/articles/trending")
