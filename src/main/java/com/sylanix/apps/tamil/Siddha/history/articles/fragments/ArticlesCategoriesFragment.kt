/*
 * Shows a list of article categories loaded from a web request, one image per category, and a
 * search button. Tapping a row opens ArticlesListActivity for that category id, and a search
 * keyword opens the same activity. Both launches go through one result launcher, and when the
 * activity returns, its callback asks the hosting LaunchActivity to show an article ad. The
 * adapter and its view holders read the fragment's categories list, which the request callback
 * fills before the adapter is attached.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import java.net.HttpURLConnection

class ArticlesCategoriesFragment : Fragment() {
    private lateinit var rootView: View
    private lateinit var fragment_articles_categories_list : RecyclerView
    private lateinit var fragment_category_article_search_btn: ImageView
    private lateinit var app: ReaderApplication

    /**
     * Only newInstance sets this, so a fragment the system rebuilds through the no-argument
     * constructor has it null.
     */
    private var categoryClick: ((Int) -> Unit)? = null
    companion object {
        fun newInstance(categoryClick: (Int) -> Unit) = ArticlesCategoriesFragment().apply {
            this.categoryClick = categoryClick
        }
    }

    /**
     * Registered in a property initializer so it runs while the fragment is being constructed,
     * which the Activity Result API requires. The callback ignores the result, and the cast fails
     * if the host is not a LaunchActivity.
     */
    val startActivityForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        (activity as LaunchActivity).showArticleAd()
    }
    private var categories =  mutableListOf<Pair<Int, String>>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_articles_categories_title, container, false)

        fragment_articles_categories_list = rootView.findViewById(R.id.fragment_articles_categories_list)
        fragment_category_article_search_btn = rootView.findViewById(R.id.fragment_category_article_search_btn)
        activity?.let { activity ->
            app = activity.application as ReaderApplication
            // The adapter reads this property on each call rather than keeping its own copy, so a
            // new view starts from an empty list instead of adding to an earlier one.
            categories = mutableListOf()
            fragment_category_article_search_btn.setOnClickListener {
                SearchDialog(activity).apply {
                    show()
                    setDialog("தங்கள் தேடுதல் வார்த்தையை ஆங்கிலத்தில் தரவும்", "India"){ keyword ->
                        startActivityForResult.launch(Intent(activity, ArticlesListActivity::class.java).apply {
                            putExtra("KEYWORD", keyword)
                            // Keyword searches send Type8 with KEYWORD, while category rows send
                            // Type7 with CATEGORY_ID.
                            putExtra("TYPE", ArticleType.Type8.value)
                        })
                    }
                }
            }
            httpGetJSON(activity, "http://api.publisher.example/articles/categories"){ success, status, jsonObject, jsonArray ->
                if (isAdded && success && status == HttpURLConnection.HTTP_OK && jsonObject != null && jsonObject.length() > 0) {
                    // A reply of {"categories":[{"id":3,"desc":"Herbs"}]} adds Pair(3, "Herbs").
                    // Only the id is displayed later.
                    val categoryArray = jsonObject.getJSONArray("categories")
                    (0 until categoryArray.length()).forEach { i ->
                        categories.add(Pair(categoryArray.getJSONObject(i).getInt("id"), categoryArray.getJSONObject(i).getString("desc")))
                    }
                    // The adapter is attached only once, after all categories have been added.
                    showCategories(activity)
                }
            }
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // This runs each time the fragment becomes visible. It relies on app having been set in
        // onCreateView, which happens only when an activity was present.
        app.articleViewed = false
    }

    private fun showCategories(activity: FragmentActivity) {
        fragment_articles_categories_list.adapter =
            object : RecyclerView.Adapter<ArticlesCategoriesViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticlesCategoriesViewHolder {
                    val layoutInflater = LayoutInflater.from(context)
                    val itemView =
                        layoutInflater.inflate(R.layout.view_article_category, parent, false)
                    return ArticlesCategoriesViewHolder(
                        itemView, categories, startActivityForResult, activity
                    )
                }

                override fun onBindViewHolder(holder: ArticlesCategoriesViewHolder, position: Int) {
                    // Only the id is bound, so id 12 loads category_12.png into the row's image.
                    holder.setCategoryTitle(categories[position].first, activity)
                }

                override fun getItemCount() = categories.size
            }
    }

    private class ArticlesCategoriesViewHolder(
        rootView: View,
        categories: List<Pair<Int, String>>,
        startActivityForResult: ActivityResultLauncher<Intent>,
        activity: FragmentActivity
    ) : RecyclerView.ViewHolder(rootView) {
        var imageView: ImageView = rootView.findViewById(R.id.view_article_category_img)

        init {
            // The position is read at click time, so a recycled holder opens whichever category it
            // currently shows.
            rootView.setOnClickListener {
                startActivityForResult.launch(Intent(activity, ArticlesListActivity::class.java).apply {
                    putExtra("CATEGORY_ID", categories[adapterPosition].first)
                    putExtra("TYPE", ArticleType.Type7.value)
                })
            }
        }

        fun setCategoryTitle(id: Int, activity: FragmentActivity) {
            activity.showImage("https://cdn.publisher.example/articles/ta/CategoryImages/category_$id.png", imageView)
        }
    }

}
