/*
 * Shows the user's saved favourite articles as a list and offers a keyword search. On every start
 * it parses the application's favourite strings into ArticlesData items and gives them to an
 * ArticlesHomeAdapter, which reports clicks back through the delegate interfaces. Article taps and
 * searches share one launcher, whose callback asks the host LaunchActivity to show an ad when the
 * started activity returns. onStart uses views bound in onCreateView.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.Siddha.history.ArticleType
import com.sylanix.apps.tamil.Siddha.history.LaunchActivity
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication
import com.sylanix.apps.tamil.Siddha.history.articles.ArticleViewActivity
import com.sylanix.apps.tamil.Siddha.history.articles.ArticlesListActivity
import com.sylanix.apps.tamil.Siddha.history.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.Siddha.history.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.Siddha.history.articles.models.ArticlesData
import com.sylanix.apps.tamil.Siddha.history.articles.views.ArticlesHomeAdapter
import com.sylanix.apps.tamil.Siddha.history.dialog.SearchDialog
import org.json.JSONObject

class ArticlesFavouritesFragment : Fragment(), ArticleHomeDelegate, MediaPlayerDelegate {

  companion object {
    fun newInstance(): ArticlesFavouritesFragment {
      return ArticlesFavouritesFragment()
    }
  }

  // General
  private lateinit var rootView: View
  /**
   * Set in onStart from the host activity, so it is usable only after the first start.
   */
  private lateinit var app: ReaderApplication
  /**
   * Set to true in onPause and back to false in onResume.
   */
  var isPaused = false

  // UI
  private lateinit var fragment_category_article_search_btn: ImageView
  private lateinit var articles_favourites_list: RecyclerView

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.fragment_articles_favourites, container, false)

    // UI
    articles_favourites_list = rootView.findViewById(R.id.articles_favourites_list)
    fragment_category_article_search_btn = rootView.findViewById(R.id.fragment_category_article_search_btn)

    return rootView
  }

  override fun onStart() {
    super.onStart()

    // Skipped while detached; runs on every start, so the listener and list are rebuilt and pick
    // up any change to the favourites.
    activity?.let { activity ->
      app = activity.application as ReaderApplication

      // Setup UI
      fragment_category_article_search_btn.setOnClickListener {
        val searchBox = SearchDialog(activity)
        searchBox.show()
        searchBox.setDialog(
            "தங்கள் தேடுதல் வார்த்தையை ஆங்கிலத்தில் தரவும்",
            "India"
        ) { keyword ->
          val intent = Intent(activity, ArticlesListActivity::class.java)
          intent.putExtra("KEYWORD", keyword)
          intent.putExtra("TYPE", ArticleType.Type8.value)
          startActivityForResult.launch(intent)
        }
      }

      // Hidden first so that no list shows when there are no favourites or none of them convert.
      articles_favourites_list.visibility = View.GONE
      if(!app.favoriteArticles.isEmpty()) {
        val articles = convertFavouritesToJSON()
        if (articles.isNotEmpty()) {
          articles_favourites_list.adapter = ArticlesHomeAdapter(app, articles, activity, this, this)
          articles_favourites_list.visibility = View.VISIBLE
        }
      }

    }
  }

  /**
   * Empty entries are skipped. Any other entry needs at least four "~~"-separated fields, the
   * first an integer: "12~~Title~~Desc~~thumb.png" gives id 12, title "Title", short_desc "Desc",
   * thumbnail_url "thumb.png". Extra fields are ignored, and the order follows favoriteArticles.
   */
  private fun convertFavouritesToJSON(): List<ArticlesData> {
    val list = mutableListOf<ArticlesData>()
    for (count in 0 until app.favoriteArticles.size) {
      if(app.favoriteArticles.elementAt(count).length > 0) {
        val split = app.favoriteArticles.elementAt(count).split("~~")

        val obj = JSONObject()
        obj.put("id", split[0].toInt())
        obj.put("title", split[1])
        obj.put("short_desc", split[2])
        obj.put("thumbnail_url", split[3])
        // Every item gets the Type11 kind, and if the lookup returns null the entry is dropped.
        val articleType = ArticleType.of(ArticleType.Type11.value)
        if(articleType != null) {
          val articleData = ArticlesData(articleType)
          articleData.data = obj
          list.add(articleData)
        }
      }
    }
    return list
  }

  /**
   * Only the id is passed on; searchString and type are unused.
   */
  override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
    val intent = Intent(activity, ArticleViewActivity::class.java)
    intent.putExtra("ARTICLE_ID", id)
    startActivityForResult.launch(intent)
  }

  /**
   * Registered during construction, which the Activity Result API requires before the fragment
   * starts. The result is ignored: any return triggers the ad, and the cast requires the host to
   * be a LaunchActivity.
   */
  val startActivityForResult = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
  ) { result: ActivityResult ->
    (activity as LaunchActivity).showArticleAd()
  }

  override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView) {

  }

  override fun onPause() {
    super.onPause()
    isPaused = true
  }

  override fun onResume() {
    super.onResume()
    isPaused = false
  }
}
