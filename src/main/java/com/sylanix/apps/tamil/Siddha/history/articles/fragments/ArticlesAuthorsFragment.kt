/*
 * Shows a list of authors fetched as JSON from a remote endpoint, and opens an article list for
 * either a tapped author or a typed search keyword. onCreateView inflates the layout, wires the
 * search button to a SearchDialog and requests the authors. The response is parsed into
 * id/name/title triples and handed to showAuthors, which installs an anonymous adapter. Both the
 * search and the row taps open ArticlesListActivity through one shared result launcher. When that
 * screen returns, the launcher's callback casts the host to LaunchActivity and asks it to show an
 * article ad.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.Siddha.history.ArticleType
import com.sylanix.apps.tamil.Siddha.history.LaunchActivity
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication
import com.sylanix.apps.tamil.Siddha.history.articles.ArticlesListActivity
import com.sylanix.apps.tamil.Siddha.history.dialog.SearchDialog
import com.sylanix.apps.tamil.Siddha.history.httpGetJSON
import com.sylanix.apps.tamil.Siddha.history.showImage

class ArticlesAuthorsFragment : Fragment() {

    private lateinit var app: ReaderApplication
    private lateinit var rootView: View

    private lateinit var fragment_category_article_search_btn: ImageView
    private lateinit var fragment_articles_authors_list: RecyclerView

    /**
     * Registered in a property initializer so it runs while the fragment is being created, which
     * the Activity Result API requires. The result contents are ignored.
     */
    val startActivityForResult =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            (activity as LaunchActivity).showArticleAd()
        }

    companion object {
        fun newInstance(): ArticlesAuthorsFragment {
            return ArticlesAuthorsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_articles_authors, container, false)

        fragment_articles_authors_list = rootView.findViewById(R.id.fragment_articles_authors_list)
        fragment_category_article_search_btn =
            rootView.findViewById(R.id.fragment_category_article_search_btn)

        // With no activity, nothing is wired or requested. app is also assigned only here, and
        // onStart reads it.
        activity?.also { activity ->
            app = activity.application as ReaderApplication

            // Filled in place by the HTTP callback before showAuthors hands this same list
            // reference to the adapter.
            val authorsList: MutableList<Triple<Int, String, String>> = mutableListOf()

            fragment_category_article_search_btn.setOnClickListener {
                val dialog = SearchDialog(activity)
                dialog.show()
                // The dialog is shown first, then given two strings and a callback that receives
                // the entered keyword.
                dialog.setDialog(
                    "தங்கள் தேடுதல் வார்த்தையை ஆங்கிலத்தில் தரவும்",
                    "India"
                ) { keyword ->
                    startActivityForResult.launch(
                        Intent(activity, ArticlesListActivity::class.java)
                            .apply {
                                putExtra("KEYWORD", keyword)
                                // The search launch sends KEYWORD with Type8, while a row tap
                                // sends AUTHOR_ID with Type9. The two launches differ only in
                                // these extras.
                                putExtra("TYPE", ArticleType.Type8.value)
                            }
                    )
                }
            }

            activity.httpGetJSON("http://api.articles-host.example/articles/authors") { status, responseCode, responseObject, responseArray ->
                if (isAdded && status && responseCode == 200 && responseObject != null && responseObject.length() > 0) {
                    // Expects an "authors" array of objects, each with an integer id and string
                    // name and title. A missing key makes the org.json getters throw
                    // JSONException.
                    val authorsArray = responseObject.getJSONArray("authors")
                    for (i in 0 until authorsArray.length()) {
                        authorsList.add(
                            Triple(
                                authorsArray.getJSONObject(i).getInt("id"),
                                authorsArray.getJSONObject(i).getString("name"),
                                authorsArray.getJSONObject(i).getString("title")
                            )
                        )
                    }
                    showAuthors(activity, authorsList)
                }
            }
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Resets the application's articleViewed flag each time this fragment starts.
        app.articleViewed = false
    }

    private fun showAuthors(
        activity: FragmentActivity,
        authorsList: List<Triple<Int, String, String>>
    ) {
        // Each call installs a new adapter, and every holder shares authorsList, the launcher and
        // the activity.
        fragment_articles_authors_list.adapter =
            object : RecyclerView.Adapter<ArticlesAuthorsViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): ArticlesAuthorsViewHolder {
                    return ArticlesAuthorsViewHolder(
                        LayoutInflater.from(context)
                            .inflate(R.layout.view_articles_authors, parent, false),
                        authorsList, startActivityForResult, activity
                    )
                }

                override fun onBindViewHolder(holder: ArticlesAuthorsViewHolder, position: Int) {
                    holder.setAuthor(authorsList[position], activity)
                }

                override fun getItemCount() = authorsList.size
            }
    }

    /**
     * Nested rather than inner, so the list, launcher and activity are passed in through the
     * constructor instead of being read from the fragment.
     */
    private class ArticlesAuthorsViewHolder(
        rootView: View,
        authors: List<Triple<Int, String, String>>,
        startActivityForResult: ActivityResultLauncher<Intent>,
        activity: FragmentActivity
    ) : RecyclerView.ViewHolder(rootView) {
        lateinit var authorImageView: ImageView
        lateinit var authorNameTxt: TextView
        lateinit var authorDescTxt: TextView

        init {
            authorImageView = rootView.findViewById(R.id.view_article_view_author_img)
            authorNameTxt = rootView.findViewById(R.id.view_article_view_author_name_txt)
            authorDescTxt = rootView.findViewById(R.id.view_article_view_author_designation_txt)

            // Set once per holder. It reads adapterPosition at tap time, so a recycled holder
            // launches the author it currently shows; tapping row 2 sends authors[2].first.
            rootView.setOnClickListener {
                startActivityForResult.launch(
                    Intent(activity, ArticlesListActivity::class.java)
                        .apply {
                            putExtra("AUTHOR_ID", authors[adapterPosition].first)
                            putExtra("TYPE", ArticleType.Type9.value)
                        }
                )
            }
        }

        fun setAuthor(author: Triple<Int, String, String>, activity: FragmentActivity) {
            // The image URL is built from the author id, so id 7 loads .../author_image/7.png into
            // the avatar view.
            activity.showImage(
                "https://cdn-host.example/articles/author_image/${author.first}.png",
                authorImageView
            )
            authorNameTxt.text = author.second
            authorDescTxt.text = author.third
        }
    }
}
