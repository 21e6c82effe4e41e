/*
 * A base fragment whose subclasses each pass one feed URL. Each time its view is created, it
 * fetches that URL, turns each entry into an ArticlesData row holding the entry's JSON, and hands
 * the rows to ArticlesHomeAdapter. The search button opens SearchDialog, and the keyword goes to
 * keywordHandler, which subclasses may replace; the default opens the list screen as a keyword
 * search of type 8. Row taps go to the parent fragment, and any screen launched through
 * startActivityForResult triggers the host's article ad when it returns.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.Siddha.history.ArticleType
import com.sylanix.apps.tamil.Siddha.history.LaunchActivity
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication
import com.sylanix.apps.tamil.Siddha.history.articles.ArticlesListActivity
import com.sylanix.apps.tamil.Siddha.history.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.Siddha.history.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.Siddha.history.articles.models.ArticlesData
import com.sylanix.apps.tamil.Siddha.history.articles.views.ArticlesHomeAdapter
import com.sylanix.apps.tamil.Siddha.history.dialog.SearchDialog
import com.sylanix.apps.tamil.Siddha.history.httpGetJSON

/**
 * An article tab fed by one endpoint of the articles API, which answers {"articles": [...]}; an
 * entry's "type" (an article when absent) says what its row opens. A tapped row opens the way the
 * articles tab's CategoryFragment opens it; a return shows the launch screen's article ad.
 */
abstract class ArticlesFeedFragment(private val feedUrl: String) : Fragment(), ArticleHomeDelegate, MediaPlayerDelegate {

    /**
     * Registered as a property initialiser, because registerForActivityResult must be called
     * before the fragment is created. The returned result is ignored; only the return itself
     * matters, and the cast requires the host to be LaunchActivity.
     */
    val startActivityForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        (activity as LaunchActivity).showArticleAd()
    }

    /** What the search button does with the keyword. */
    protected open fun keywordHandler(activity: FragmentActivity): (String) -> Unit = { keyword ->
        val intent = Intent(activity, ArticlesListActivity::class.java)
        intent.putExtra("KEYWORD", keyword)
        intent.putExtra("TYPE", ArticleType.Type8.value)
        startActivityForResult.launch(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_articles_home, container, false)
        val list = rootView.findViewById<RecyclerView>(R.id.articles_home_fragment_list)
        // With no activity attached, the view is returned with no search listener and no request
        // made.
        activity?.let { activity ->
            rootView.findViewById<ImageView>(R.id.fragment_category_article_search_btn).setOnClickListener {
                val dialog = SearchDialog(activity)
                dialog.show()
                dialog.setDialog("தங்கள் தேடுதல் வார்த்தையை ஆங்கிலத்தில் தரவும்", "India", keywordHandler(activity))
            }
            activity.httpGetJSON(feedUrl) { success, status, json, _ ->
                if (isAdded && success && status == 200 && json != null) {
                    val entries = json.getJSONArray("articles")
                    val rows = (0 until entries.length()).mapNotNull { i ->
                        val entry = entries.getJSONObject(i)
                        // An entry without "type" counts as an article, code 11. A code outside
                        // ArticleType drops the entry through mapNotNull. For example, types 11,
                        // 99 and 7 give two rows, an article and then a category.
                        ArticleType.of(entry.optInt("type", ArticleType.Type11.value))?.let { type ->
                            ArticlesData(type).also { it.data = entry }
                        }
                    }
                    // The fragment is passed twice, once as the home delegate and once as the
                    // media player delegate.
                    list.adapter = ArticlesHomeAdapter(activity.application as ReaderApplication, rows, activity, this, this)
                }
            }
        }
        return rootView
    }

    /**
     * Clears the flag every time the fragment becomes visible again.
     */
    override fun onStart() {
        super.onStart()
        (requireActivity().application as ReaderApplication).articleViewed = false
    }

    /**
     * The cast requires this fragment to sit inside a parent fragment that implements
     * ArticleHomeDelegate.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        (parentFragment as ArticleHomeDelegate).articleClicked(id, searchString, type)
    }

    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView) {}
}
