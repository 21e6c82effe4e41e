/*
 * Acts as a (String) -> Unit keyword callback for ArticlesHomeFragment. Each call opens
 * ArticlesListActivity as a Type8 search through that fragment's launcher, so its result callback
 * runs when the list closes.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.fragments

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.sylanix.apps.tamil.Siddha.history.ArticleType
import com.sylanix.apps.tamil.Siddha.history.articles.ArticlesListActivity

internal class ArticlesHomeKeywordHandler(
  val fragment: ArticlesHomeFragment,
  val activity: FragmentActivity
) : (String) -> Unit {
  override fun invoke(keyword: String) {
    val intent = Intent(activity, ArticlesListActivity::class.java)
    intent.putExtra("KEYWORD", keyword)
    intent.putExtra("TYPE", ArticleType.Type8.value)
    fragment.startActivityForResult.launch(intent)
  }
}
