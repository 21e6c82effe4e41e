/*
 * Shows a paged, scrollable list of articles, or the user's saved favourites when launched with
 * the FAVOURITES extra. In normal mode each page is requested with a POST whose offset, limit and
 * filter come from the list size and the launching intent's extras. A scroll listener asks for the
 * next page while more remain, and a trailing null entry stands for the in-flight page. Tapping an
 * article opens ArticleViewActivity, and on return an interstitial ad may be shown based on an
 * open counter kept on ReaderApplication, unless ads are removed.
 */
package com.sylanix.apps.tamil.Siddha.history.articles

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.Siddha.history.ArticleType
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication
import com.sylanix.apps.tamil.Siddha.history.adIdInterstitial
import com.sylanix.apps.tamil.Siddha.history.arguments
import com.sylanix.apps.tamil.Siddha.history.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.Siddha.history.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.Siddha.history.articles.models.ArticlesData
import com.sylanix.apps.tamil.Siddha.history.articles.views.ArticlesHomeAdapter
import com.sylanix.apps.tamil.Siddha.history.defaultIfNotFound
import com.sylanix.apps.tamil.Siddha.history.httpPostJSON
import com.sylanix.apps.tamil.Siddha.history.showMessage
import org.json.JSONArray
import org.json.JSONObject

class ArticlesListActivity : AppCompatActivity(), ArticleHomeDelegate, MediaPlayerDelegate {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * List passed to the paging adapter; a null as the last entry marks a page request in
     * progress, and fetchArticles and its response handler both depend on that convention.
     */
    private var articlesList: MutableList<ArticlesData?> = mutableListOf()

    private lateinit var articlesAdapter: ArticlesHomeAdapter
    /**
     * Blocks a second page request while one is pending; set by the scroll listener and cleared
     * only in articlesLoaded, that is, after a successful response.
     */
    private var isLoading: Boolean = false
    /**
     * Total reported by the server; it stays 0 until the first successful response, which is how
     * articlesLoaded tells the first page from later ones, and it stops paging once the list
     * reaches it.
     */
    private var totalArticles: Int = 0

    private val limitArticles = 10
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * Local copy of the application's counter; it is written back to the application after each
     * increment.
     */
    private var activityOpenCount: Int = 0
    /**
     * Lets fetchArticles skip the offline dialog while the activity is not in the foreground.
     */
    private var isPaused: Boolean = false

    private val app: ReaderApplication by lazy {
        application as ReaderApplication
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_articles_list)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        activityOpenCount = app.activityOpenCount

        // Load Interstitial ad, only if ads removed is false
        if (!app.adsRemoved) {
            prepareAdMobInterstitial()
        }

        // Favourites mode gets its own adapter and no scroll listener, so that list is never
        // extended or fetched from the server.
        val isFavourite = intent.getBooleanExtra("FAVOURITES", false)
        if (isFavourite) {
            app.loadFavouriteArticles()
            findViewById<TextView>(R.id.articles_list_header_text).visibility = View.VISIBLE
            // An empty favourites set and a set whose entries all produce no articles end the same
            // way: a dialog that finishes the activity.
            if (app.favoriteArticles.isNotEmpty()) {
                val articles = convertFavouritesToJSON()
                if (articles.isNotEmpty()) {
                    findViewById<RecyclerView>(R.id.articles_home_list).adapter =
                        ArticlesHomeAdapter(app, articles, this, this, this)
                    findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.article_list_progress_text).visibility = View.INVISIBLE
                    findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
                }else {
                    showMessage(
                        "Sorry!",
                        "No Favourites added"
                    ) { finish() }
                }
            }else {
                showMessage(
                    "Sorry!",
                    "No Favourites added"
                ) { finish() }
            }

        }else {
            // The adapter must exist before prepareRecyclerView attaches it, and the first
            // fetchArticles call runs with offset 0.
            if(articlesList.size == 0) {
                articlesAdapter = ArticlesHomeAdapter(app, articlesList, this, this,this)
                prepareRecyclerView()
                fetchArticles()
            }
        }

        app.articleViewed = true
    }

    /**
     * Each non-empty favourite string is split on "~~" into id, title, short_desc and
     * thumbnail_url, in that order, giving the same JSON shape as a server article. For example
     * "12~~Title~~Desc~~img" becomes id 12. An entry with fewer than four parts or a non-numeric
     * first part throws, and any extra parts are ignored.
     */
    private fun convertFavouritesToJSON(): MutableList<ArticlesData?> {
        val jsonArticles = mutableListOf<ArticlesData?>()
        for (indexArticle in app.favoriteArticles.indices) {
            if (app.favoriteArticles.elementAt(indexArticle).isNotEmpty()) {
                val favouritesSplit = app.favoriteArticles.elementAt(indexArticle).split("~~")
                val jsonObject = JSONObject()
                jsonObject.put("id", favouritesSplit[0].toInt())
                jsonObject.put("title", favouritesSplit[1])
                jsonObject.put("short_desc", favouritesSplit[2])
                jsonObject.put("thumbnail_url", favouritesSplit[3])

                // If ArticleType.of returns null, the entry is dropped without notice.
                ArticleType.of(ArticleType.Type11.value)?.let { articleType ->
                    val articleData = ArticlesData(articleType)
                    articleData.data = jsonObject
                    jsonArticles.add(articleData)
                }
            }
        }
        return jsonArticles
    }

    private fun prepareRecyclerView() {
        val linearManager = LinearLayoutManager(this)
        val recycleView: RecyclerView = findViewById(R.id.articles_home_list)
        recycleView.setHasFixedSize(true)
        // The list stays hidden behind the progress views until articlesLoaded reveals it after
        // the first page.
        recycleView.visibility = View.INVISIBLE
        recycleView.layoutManager = linearManager
        recycleView.adapter = articlesAdapter

        findViewById<RecyclerView>(R.id.articles_home_list).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The next page is requested when the last visible position is within 5 of the
                // item count. For example, with 10 items and a total of 25, it fires once item 5
                // is the last visible, because 5 + 5 >= 10.
                if (articlesList.size < totalArticles) {
                    if (linearManager.findLastVisibleItemPosition() + 5 >= linearManager.itemCount
                        && !isLoading
                    ) {
                        isLoading = true
                        // The null placeholder lets the adapter draw a loading row; fetchArticles
                        // leaves it out of the offset.
                        articlesList.add(null)
                        articlesAdapter.notifyItemInserted(articlesList.size - 1)
                        fetchArticles()
                    }
                }
            }
        })
    }

    private fun fetchArticles() {
        if (app.isDeviceOnline()) {
            // The placeholder is not an article. For example, 10 articles plus the null give a
            // size of 11 but an offset of 10.
            val offset = if (articlesList.contains(null)) {
                articlesList.size - 1
            } else {
                articlesList.size
            }

            val postJSON = JSONObject()

            val paging = JSONObject()
            postJSON.put("paging", paging.arguments(
                mapOf(
                    "offset" to offset,
                    "limit" to limitArticles
                )
            ))

            val filter = JSONObject()
            val tagsOrCategories = JSONArray()

            // TYPE defaults to the tag filter. Type6 sends CATEGORY_ID as tag_id, Type7/13/14 send
            // it as category_id, Type8 sends KEYWORD as search, and Type9 sends AUTHOR_ID,
            // defaulting to 4. Any other TYPE sends no filter.
            when (intent.getIntExtra("TYPE", 6)) {

                ArticleType.Type6.value -> {
                    tagsOrCategories.put(intent.getIntExtra("CATEGORY_ID", 1))
                    filter.put("tag_id", tagsOrCategories)
                    postJSON.put("filter", filter)
                }

                ArticleType.Type7.value, ArticleType.Type13.value, ArticleType.Type14.value-> {
                    tagsOrCategories.put(intent.getIntExtra("CATEGORY_ID", 1))
                    filter.put("category_id", tagsOrCategories)
                    postJSON.put("filter", filter)
                }

                ArticleType.Type8.value-> {
                    filter.put("search", intent.getStringExtra("KEYWORD"))
                    postJSON.put("filter", filter)
                }

                ArticleType.Type9.value -> {
                    filter.put("author_id", intent.getIntExtra("AUTHOR_ID", 4))
                    postJSON.put("filter", filter)
                }
            }

            httpPostJSON(
                this, "http://api.articles.example/articles/list",
                postJSON
            ){isSuccess, statusCode,responseJSON, _ ->
                if((!isDestroyed) && isSuccess && statusCode == 200 && responseJSON != null){

                    // The placeholder is removed before appending so new articles follow the real
                    // ones. After removal, size equals the old placeholder index, which is the
                    // position passed to notifyItemRemoved.
                    if(articlesList.size>0 && articlesList[articlesList.size-1]==null){
                        articlesList.removeAt(articlesList.size-1)
                        articlesAdapter.notifyItemRemoved(articlesList.size)
                    }

                    val articles = responseJSON.getJSONArray("articles")

                    for (articleIndex in 0 until articles.length()) {
                        val article = articles.getJSONObject(articleIndex)
                        ArticleType.of(ArticleType.Type11.value)?.let { articleType ->
                            val articleData = ArticlesData(articleType)
                            articleData.data = article
                            articlesList.add(articleData)
                        }
                    }

                    // A missing total is read as 0, so paging stops after this page.
                    articlesLoaded(responseJSON.defaultIfNotFound("total",0) as Int, articles.length())

                    // This applies to any page, not only the first: an empty page always ends the
                    // activity.
                    if(articles.length()==0 && !isDestroyed){
                        showMessage(
                            "Sorry",
                            "No Articles Found"
                        ) { finish() }
                    }

                } else if (!isDestroyed) {
                    // A failed request ends the activity through the error dialog; the placeholder
                    // and isLoading are left as they are.
                    showConnectionError()
                }
            }

        } else if (!isPaused){
            showConnectionError()
        }
    }

    private fun showConnectionError() {
        showMessage("Sorry","Please Check your internet connection and try again"){
            finish()
        }
    }

    /**
     * On the first response (totalArticles still 0) the list is revealed and fully refreshed.
     * Later pages notify only the appended range; for example, growing from 10 to 20 with 10 added
     * inserts 10 items at position 10. totalArticles is updated last so the check sees the
     * previous value.
     */
    private fun articlesLoaded(articlesTotal: Int, articlesAdded: Int) {
        isLoading = false

        if (totalArticles == 0) {
            findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.article_list_progress_text).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
            articlesAdapter.notifyDataSetChanged()
        } else {
            articlesAdapter.notifyItemRangeInserted(articlesList.size - articlesAdded, articlesAdded)
        }

        totalArticles = articlesTotal
    }

    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView) {
        // Not Used
    }

    /**
     * Registered as a property initializer because registration must happen before the activity
     * starts. On return from the viewer, the result is ignored. An ad is due when the counter is a
     * multiple of 4. If the ad isn't loaded, the counter is not increased, so the next return
     * tries again. For example, counts 0 and 4 show an ad, and 1 to 3 just increment.
     */
    private val startActivityForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val appOpenCount = app.activityOpenCount
        // The loading layout covers the list until the ad closes or fails, or is hidden right away
        // when no ad is shown.
        showLoadingView()
        if (app.adsRemoved) {
            hideLoadingView()
        } else {
            // Show Interstitial Ad
            if (appOpenCount % 4 == 0) {
                if (interstitialAdMob != null) {
                    setCallBack()
                    interstitialAdMob?.show(this)
                    activityOpenCount++
                    app.activityOpenCount = activityOpenCount
                } else {
                    hideLoadingView()
                }
            } else {
                hideLoadingView()
                activityOpenCount++
                app.activityOpenCount = activityOpenCount
            }
        }
    }

    /**
     * Only the article id is passed on; searchString and type are not used here.
     */
    override fun articleClicked(articleId: Int, searchString: String, type: ArticleType) {
        startActivityForResult.launch(Intent(this@ArticlesListActivity, ArticleViewActivity::class.java).let {
            it.putExtra("ARTICLE_ID", articleId)
            it
        })
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    private fun hideLoadingView() {
        findViewById<RelativeLayout>(R.id.article_list_loading_layout).visibility = View.GONE
        findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
    }

    private fun showLoadingView() {
        findViewById<RelativeLayout>(R.id.article_list_loading_layout).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.GONE
    }

    /**
     * Loading is asynchronous. The ad is stored only when it loads, and a failure also clears the
     * loading view in case it is already showing.
     */
    private fun prepareAdMobInterstitial() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, adIdInterstitial, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitialAdMob = null
                hideLoadingView()
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitialAdMob = interstitialAd
            }
        })
    }

    /**
     * Must be set before show, because these callbacks are what hide the loading view. Since a
     * shown ad is cleared, closing it loads a fresh one for the next multiple of 4.
     */
    private fun setCallBack() {
        interstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                hideLoadingView()
                prepareAdMobInterstitial()
                hideLoadingView()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                hideLoadingView()
            }

            override fun onAdShowedFullScreenContent() {
                interstitialAdMob = null
            }
        }
    }
}
