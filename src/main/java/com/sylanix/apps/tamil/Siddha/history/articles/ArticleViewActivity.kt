/*
 * Shows one article fetched by id. onCreate posts the id twice: once to record the open, once to
 * fetch the article JSON. On success it stores the response in articleData and calls parseArticle,
 * which rebuilds the root LinearLayout in this order: title, banner, author/date row, body blocks,
 * tag rows, the like/dislike/share bar and a related-articles carousel. Text size is an app-wide
 * increment that the text-size menu item cycles, after which parseArticle runs again to re-render.
 * Liked and disliked ids, favourites and the increment all live on ReaderApplication as shared
 * state. The menu code reads articleData, so it depends on the fetch having completed.
 */
package com.sylanix.apps.tamil.Siddha.history.articles

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.Siddha.history.ArticleType
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication
import com.sylanix.apps.tamil.Siddha.history.articles.delegates.ArticleViewRelatedDelegate
import com.sylanix.apps.tamil.Siddha.history.articles.views.ArticleViewRelatedAdapter
import com.sylanix.apps.tamil.Siddha.history.getDisplayStringWithSlash
import com.sylanix.apps.tamil.Siddha.history.getStringArray
import com.sylanix.apps.tamil.Siddha.history.httpPostJSON
import com.sylanix.apps.tamil.Siddha.history.intArray
import com.sylanix.apps.tamil.Siddha.history.pixelsToSp
import com.sylanix.apps.tamil.Siddha.history.shareText
import com.sylanix.apps.tamil.Siddha.history.showImage
import com.sylanix.apps.tamil.Siddha.history.showMessage
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the ArticleViewRelatedDelegate for the related-articles adapter, so taps in that
 * carousel arrive at articleClicked.
 */
class ArticleViewActivity : AppCompatActivity(), ArticleViewRelatedDelegate {
    /**
     * Draws a vertical divider at the right edge of each laid-out child except the last, spanning
     * the RecyclerView's height inside its top and bottom padding. The divider comes from the
     * android:divider attribute of the ArticleView style.
     */
    class ArticleViewRelatedRvItemDecorator(applicationContext: Context) : RecyclerView.ItemDecoration() {
        private val dividerAttrs = intArrayOf(android.R.attr.divider)
        /**
         * getDrawable(0)!! requires the ArticleView style to define a divider, otherwise
         * construction throws. The typed array is recycled right after that single read.
         */
        private var mDivider: Drawable =
            applicationContext.obtainStyledAttributes(R.style.ArticleView, dividerAttrs).run { getDrawable(0)!!.also { recycle() } }

        override fun onDraw(c: Canvas, parent: RecyclerView) {
            drawVerticalLine(c, parent)
        }

        private fun drawVerticalLine(c: Canvas, parent: RecyclerView) {
            val top = parent.paddingTop
            val bottom = parent.height - parent.paddingBottom
            // childCount counts only attached children, and subtracting one keeps a divider from
            // trailing the last visible item. With one child or none, nothing is drawn.
            val itemCount = parent.childCount - 1
            for (i in 0 until itemCount) {
                val child = parent.getChildAt(i)
                val params = child.layoutParams as RecyclerView.LayoutParams
                // The divider starts just past the child's right margin and is as wide as the
                // drawable's intrinsic width.
                val left = child.right + params.rightMargin
                val right = left + mDivider.intrinsicWidth
                mDivider.setBounds(left, top, right, bottom)
                mDivider.draw(c)
            }
        }
    }

    /**
     * Shared application state used throughout: favourites, liked and disliked id lists, the font
     * increment and the online check.
     */
    private val app: ReaderApplication by lazy { application as ReaderApplication }
    /**
     * Replaced from the ARTICLE_ID extra in onCreate. It feeds the request bodies, the
     * like/dislike lists, the favourite key and the share link.
     */
    private var articleId = 1
    /**
     * Assigned only when the get request succeeds. parseArticle and the options-menu code read it,
     * so they rely on that having happened.
     */
    private lateinit var articleData: JSONObject
    /**
     * Scratch value reused by every text element in parseArticle. It holds whichever layout
     * default was read last, not one shared default.
     */
    private var viewArticleDefaultFontSize = 0.0f
    private lateinit var preferences: SharedPreferences
    private var articleTitle = ""
    /**
     * The most recently inflated block, reassigned for every block that parseArticle adds.
     */
    private lateinit var view: View
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_view)

        // Loads the favourite list that onPrepareOptionsMenu and setFavouriteIcon later check.
        app.loadFavouriteArticles()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        preferences = getSharedPreferences(
            "sylanix.reader.pref",
            MODE_PRIVATE
        )
        // The same body, holding only this id, is posted to both endpoints below.
        articleId = intent.getIntExtra("ARTICLE_ID", 40)
        val json = JSONObject()
        json.put("id", articleId)
        // Reports that the article was opened. Its response is ignored.
        httpPostJSON(
            this,
            "https://api.reader.example/articles/opened",
            json
        ) { _: Boolean, _: Int, _: JSONObject?, _: JSONArray? ->
        }

        // The callback checks isDestroyed first, so views are never touched after the activity is
        // gone. Any failure on a live screen shows a dialog whose dismissal closes the screen.
        httpPostJSON(
            this,
            "https://api.reader.example/articles/get",
            json
        ) { success: Boolean, code: Int, jsonResponse: JSONObject?, _: JSONArray? ->
            if (!isDestroyed && success && code == 200 && jsonResponse != null) {
                // A response that arrives while the screen is paused is still shown; only a
                // destroyed screen drops it.
                articleData = jsonResponse
                parseArticle()
            } else if (!isDestroyed) {
                showMessage(
                    this,
                    "Sorry",
                    "Please Check your internet connection and try again"
                ) { finish() }
            }
        }
        // Set as soon as the screen is created, whether or not the article load later succeeds.
        app.articleViewed = true
    }

    /**
     * Must be repeatable, because it runs after the first fetch and again after each text-size
     * change. When the app reports no connection, it only shows a message and leaves the current
     * views in place.
     */
    private fun parseArticle() {
        if (app.isDeviceOnline()) {
            val article = articleData.getJSONObject("article")
            val articleContent = article.getJSONArray("content")
            // This increment is added in sp to each text view's layout default. For example, a
            // paragraph whose layout size reads back as 16 sp with an increment of 2 is shown at
            // 18 sp.
            val fontIncrement = app.articleViewFontSize
            // Clearing first is what lets a re-render after a font change replace the old views
            // instead of appending a second copy below them.
            if (findViewById<LinearLayout>(R.id.article_view_root_layout).childCount > 0) {
                findViewById<LinearLayout>(R.id.article_view_root_layout).removeAllViews()
            }

            // Only the first content object holding a title key is used. Without one, no title row
            // is added.
            getContentIndex(articleContent, "title")?.let { titleIndex ->
                val contentObject = articleContent.getJSONObject(titleIndex)

                articleTitle = contentObject.getString("title")
                view = layoutInflater.inflate(
                    R.layout.view_article_view_title,
                    findViewById(R.id.article_view_root_layout),
                    false
                )
                view.findViewById<AppCompatTextView>(R.id.view_article_view_title_txt).text = articleTitle
                // The size is read from the freshly inflated view, so increments never compound
                // across re-renders.
                viewArticleDefaultFontSize = pixelsToSp(this, this, view.findViewById<AppCompatTextView>(R.id.view_article_view_title_txt).textSize)
                view.findViewById<AppCompatTextView>(R.id.view_article_view_title_txt).setTextSize(
                    viewArticleDefaultFontSize + fontIncrement
                )
                findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
            }
            // banner_url must be present; an empty value skips the banner.
            if (article.getString("banner_url").isNotEmpty()) {
                view = layoutInflater.inflate(
                    R.layout.view_article_view_image,
                    findViewById(R.id.article_view_root_layout),
                    false
                )
                // The banner has no caption, so the description is hidden, though its text size is
                // still adjusted.
                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).visibility = View.GONE
                viewArticleDefaultFontSize = pixelsToSp(this, this, view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).textSize)
                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).setTextSize(
                    viewArticleDefaultFontSize + fontIncrement
                )
                viewArticleDefaultFontSize = pixelsToSp(this, this, view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).textSize)
                // The banner value is appended to the same CDN path that inline body images use.
                val imgUrl = "https://cdn.reader.example/articles/ta/" + article.getString("banner_url")
                val imageView = view.findViewById<ImageView>(R.id.view_article_view_image_img)
                showImage(this, imgUrl, imageView)
                findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
            }
            // The author/date row is always added. When no author_name block exists, its two texts
            // keep their layout values, while the author image and the click still work.
            view = layoutInflater.inflate(
                R.layout.view_article_view_author_date,
                findViewById(R.id.article_view_root_layout),
                false
            )


            getContentIndex(articleContent, "author_name")?.let { authorIndex ->
                val contentObject = articleContent.getJSONObject(authorIndex)

                view.findViewById<AppCompatTextView>(R.id.view_article_view_author_name_txt).text = contentObject.getString("author_name")
                viewArticleDefaultFontSize = pixelsToSp(this, this, view.findViewById<AppCompatTextView>(R.id.view_article_view_author_name_txt).textSize)
                view.findViewById<AppCompatTextView>(R.id.view_article_view_author_name_txt).setTextSize(
                    viewArticleDefaultFontSize + fontIncrement
                )
                val formatter = SimpleDateFormat("yyyy-MM-dd")
                // parse reads only the leading year-month-day part, and a createdAt value that
                // does not start with that pattern throws ParseException.
                val date = formatter.parse(article.getString("createdAt"))
                view.findViewById<AppCompatTextView>(R.id.view_article_view_date).text = date?.getDisplayStringWithSlash()
                viewArticleDefaultFontSize = pixelsToSp(this, this, view.findViewById<AppCompatTextView>(R.id.view_article_view_date).textSize)
                view.findViewById<AppCompatTextView>(R.id.view_article_view_date).setTextSize(
                    viewArticleDefaultFontSize + fontIncrement
                )
            }

            // The author image is found by author_id plus a .png suffix. getInt throws if
            // author_id is missing or not numeric.
            val imgAuthorUrl = "https://cdn.reader.example/articles/author_image/" + article.getInt("author_id") + ".png"
            val authorImgView = view.findViewById<ImageView>(R.id.view_article_view_author_img)

            showImage(this, imgAuthorUrl, authorImgView)

            // Tapping the author row lists that author's articles: the id goes in AUTHOR_ID and
            // the list type is Type9.
            view.findViewById<ConstraintLayout>(R.id.view_author_layout).setOnClickListener {
                val intent = Intent(this, ArticlesListActivity::class.java)
                intent.putExtra("AUTHOR_ID", article.getInt("author_id"))
                intent.putExtra("TYPE", ArticleType.Type9.value)

                startActivity(intent)
            }

            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)

            // Walks every content object and adds one view per recognised key: sub_title, para,
            // quote and img_url. Other keys, such as title, author_name, tag_names and relevance,
            // match no branch here and are handled outside this loop.
            val count = articleContent.length()
            for (i in 0 until count) {
                val contentObject = articleContent.getJSONObject(i)
                for (contentKey in contentObject.keys()) {
                    when (contentKey) {
                        "sub_title" -> {
                            view = layoutInflater.inflate(
                                R.layout.view_article_view_subtitle,
                                findViewById(R.id.article_view_root_layout),
                                false
                            )
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_subtitle_txt).text = contentObject.getString("sub_title")
                            viewArticleDefaultFontSize = pixelsToSp(this, this, view.findViewById<AppCompatTextView>(R.id.view_article_view_subtitle_txt).textSize)
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_subtitle_txt).setTextSize(
                                viewArticleDefaultFontSize + fontIncrement
                            )
                            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                        }

                        "para" -> {
                            view = layoutInflater.inflate(
                                R.layout.view_article_view_paragraph,
                                findViewById(R.id.article_view_root_layout),
                                false
                            )

                            val paragraph = contentObject.getString("para")
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt).text = paragraph

                            viewArticleDefaultFontSize = pixelsToSp(this, this, view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt).textSize)
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt).setTextSize(
                                viewArticleDefaultFontSize + fontIncrement
                            )
                            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                        }

                        "quote" -> {
                            view = layoutInflater.inflate(
                                R.layout.view_article_view_quote,
                                findViewById(R.id.article_view_root_layout),
                                false
                            )

                            // The quote is wrapped in literal double quotes before display.
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt).text = "\"" + contentObject.getString("quote") + "\""
                            viewArticleDefaultFontSize = pixelsToSp(this, this, view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt).textSize)
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt).setTextSize(
                                viewArticleDefaultFontSize + fontIncrement
                            )
                            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                        }

                        "img_url" -> {
                            // An img_url object must also carry img_desc, since getString throws
                            // when that key is absent. An empty description hides the caption.
                            view = layoutInflater.inflate(
                                R.layout.view_article_view_image,
                                findViewById(R.id.article_view_root_layout),
                                false
                            )

                            val imgUrl = "https://cdn.reader.example/articles/ta/" + contentObject.getString("img_url")
                            val imageView = view.findViewById<ImageView>(R.id.view_article_view_image_img)

                            showImage(this, imgUrl, imageView)
                            if (contentObject.getString("img_desc").isEmpty()) {
                                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).visibility = View.GONE
                            } else {
                                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).text = contentObject.getString("img_desc")

                                viewArticleDefaultFontSize = pixelsToSp(this, this, view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).textSize)
                                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).setTextSize(
                                    viewArticleDefaultFontSize + fontIncrement
                                )
                            }
                            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                        }
                    }
                }
                // Runs inside the outer loop, once per content object, so with an empty content
                // array the toolbar is not configured by this method.
                setupActionBar()
            }
            // Tag rows need a tag_names block in content and a tag_ids array on the article. They
            // are built only when both are non-empty and the same length, so names and ids pair by
            // index.
            getContentIndex(articleContent, "tag_names")?.let { tagNamesIndex ->
                val contentObject = articleContent.getJSONObject(tagNamesIndex)

                val tagNames = contentObject.getStringArray("tag_names")

                if (tagNames.isNotEmpty()) {
                    // Once the names are non-empty, tag_ids must exist on the article, since
                    // getJSONArray throws otherwise.
                    val tagIds =
                        article.getJSONArray("tag_ids").intArray()

                    if (tagIds.isNotEmpty() && tagNames.size == tagIds.size) {
                        // Each group is one row of up to three names with their ids, and an empty
                        // name marks an unused slot.
                        val tagGroups = divideTags(tagNames, tagIds)

                        for (i in tagGroups.indices) {
                            view = layoutInflater.inflate(
                                R.layout.view_article_view_tag3,
                                findViewById(R.id.article_view_root_layout),
                                false
                            )

                            val tag1 = view.findViewById<TextView>(R.id.view_article_tag1_txt)
                            val tag2 = view.findViewById<TextView>(R.id.view_article_tag2_txt)
                            val tag3 = view.findViewById<TextView>(R.id.view_article_tag3_txt)

                            // Only filled slots are made visible and clickable. The tag id rides
                            // on the view's tag field and is cast back to Int when clicked.
                            if (tagGroups[i].first.first.isNotEmpty()) {
                                tag1.visibility = View.VISIBLE
                                tag1.text = tagGroups[i].first.first
                                tag1.tag = tagGroups[i].second.first
                                tag1.setOnClickListener { tagClicked(tag1.tag as Int) }
                            }

                            if (tagGroups[i].first.second.isNotEmpty()) {
                                tag2.visibility = View.VISIBLE
                                tag2.text = tagGroups[i].first.second
                                tag2.tag = tagGroups[i].second.second
                                tag2.setOnClickListener { tagClicked(tag2.tag as Int) }
                            }

                            if (tagGroups[i].first.third.isNotEmpty()) {
                                tag3.visibility = View.VISIBLE
                                tag3.text = tagGroups[i].first.third
                                tag3.tag = tagGroups[i].second.third
                                tag3.setOnClickListener { tagClicked(tag3.tag as Int) }
                            }

                            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                        }
                    }
                }
            }

            // The bar shows like, dislike and view counts, each falling back to 0 when its key is
            // absent from the article.
            view = layoutInflater.inflate(
                R.layout.view_article_view_like,
                findViewById(R.id.article_view_root_layout),
                false
            )
            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
            view.findViewById<TextView>(R.id.view_article_view_like_text).text =
                if (article.has("likes")) {
                    article.getInt("likes").toString()
                } else {
                    "0"
                }
            view.findViewById<TextView>(R.id.view_article_view_dislike_text).text =
                if (article.has("dislikes")) {
                    article.getInt("dislikes").toString()
                } else {
                    "0"
                }
            view.findViewById<TextView>(R.id.view_article_view_count_txt).text =
                if (article.has("viewed")) {
                    article.getInt("viewed").toString()
                } else {
                    "0"
                }

            // likedArticles is one string of ids joined by "~~". Splitting it and matching whole
            // elements means article 4 does not match the "40" in "12~~40".
            val likedArticleArray = app.likedArticles?.split("~~")

            if (likedArticleArray != null && likedArticleArray.contains(articleId.toString())) {
                // Restores the state from an earlier visit: the like button gets its selected
                // image and the dislike button is dimmed.
                handleLikeDislikebutton(
                    view.findViewById(R.id.view_article_view_like_btn),
                    view.findViewById(R.id.view_article_view_dislike_btn),
                    R.drawable.article_like_selected
                )
            }
            val dislikedArticleArray =
                app.disLikedArticles?.split("~~")
            if (dislikedArticleArray != null && dislikedArticleArray.contains(articleId.toString())) {
                // Mirror of the liked check: the dislike button is selected and the like button is
                // dimmed.
                handleLikeDislikebutton(
                    view.findViewById(R.id.view_article_view_dislike_btn),
                    view.findViewById(R.id.view_article_view_like_btn),
                    R.drawable.article_dislike_selected
                )
            }


            // set functionalities of like,dislike and share button
            view.findViewById<ImageView>(R.id.view_article_view_like_btn)
                .setOnClickListener {
                    // A like is refused while the article is in the disliked list, and again if it
                    // is already liked. Only a first like changes state, posts to the server and
                    // bumps the count.
                    val alreadyDisLikeData: String? =
                        app.disLikedArticles
                    val alreadyDisLikeArray =
                        alreadyDisLikeData?.split("~~")
                    var isCurrentArticleDisLiked = false
                    if (alreadyDisLikeArray != null && alreadyDisLikeArray.contains(articleId.toString())) {
                        isCurrentArticleDisLiked = true
                    }
                    if (isCurrentArticleDisLiked == false) {
                        val alreadyLikeData: String? =
                            app.likedArticles
                        val alreadyLikeArray =
                            alreadyLikeData?.split("~~")
                        var isCurrentArticleLiked = false
                        if (alreadyLikeArray?.contains(articleId.toString())!!) {
                            isCurrentArticleLiked = true
                        }
                        if (isCurrentArticleLiked == false) {
                            // Appends this id after the "~~" separator. For example, the list "12"
                            // becomes "12~~40" for article 40.
                            app.likedArticles =
                                if (alreadyLikeArray == null || alreadyLikeArray.isEmpty()) {
                                    articleId.toString()
                                } else {
                                    alreadyLikeData + "~~" + articleId
                                }
                            // The buttons are looked up through the activity, because by click
                            // time the view field points at a later block.
                            handleLikeDislikebutton(
                                findViewById<ImageView>(R.id.view_article_view_like_btn),
                                findViewById<ImageView>(R.id.view_article_view_dislike_btn),
                                R.drawable.article_like_selected
                            )
                            val json = JSONObject()
                            json.put("id", articleId)
                            // Reports the like. The response is ignored, and local state has
                            // already been updated above.
                            httpPostJSON(
                                this@ArticleViewActivity,
                                "https://api.reader.example/articles/liked",
                                json
                            ) { _, _, _, _ -> }
                            // The shown count is the value loaded with the article (0 when it has
                            // none) plus one. It does not reflect the server's answer.
                            findViewById<TextView>(R.id.view_article_view_like_text).text =
                                (article.optInt("likes") + 1).toString()
                        } else {
                            showMessage(
                                this@ArticleViewActivity,
                                "Note",
                                "You have already liked this article"
                            ) { }
                        }
                    } else {
                        showMessage(
                            this@ArticleViewActivity,
                            "Note",
                            "You have already disliked this article"
                        ) { }
                    }//end:else
                }//end:like on click method


            view.findViewById<ImageView>(R.id.view_article_view_dislike_btn)
                .setOnClickListener {
                    // Mirror of the like handler with the lists swapped. It is refused when the
                    // article is already liked or already disliked; otherwise it records the id in
                    // disLikedArticles, restyles both buttons, reports the dislike and bumps the
                    // shown count.
                    val alreadyLikeData: String? =
                        app.likedArticles
                    val alreadyLikeArray =
                        alreadyLikeData?.split("~~")
                    var isCurrentArticleLiked = false
                    if (alreadyLikeArray != null && alreadyLikeArray.contains(articleId.toString())) {
                        isCurrentArticleLiked = true
                    }
                    if (isCurrentArticleLiked == false) {
                        val alreadyDislikedData: String? =
                            app.disLikedArticles
                        val alreadyDisLikedArray =
                            alreadyDislikedData?.split("~~")
                        var isCurrentArticleDisliked = false
                        if (alreadyDisLikedArray?.contains(articleId.toString())!!) {
                            isCurrentArticleDisliked = true
                        }
                        if (isCurrentArticleDisliked == false) {
                            // Same "~~" append as the like handler, applied to the disliked list.
                            app.disLikedArticles =
                                if (alreadyDisLikedArray == null || alreadyDisLikedArray.isEmpty()) {
                                    articleId.toString()
                                } else {
                                    alreadyDislikedData + "~~" + articleId
                                }
                            handleLikeDislikebutton(
                                findViewById<ImageView>(R.id.view_article_view_dislike_btn),
                                findViewById<ImageView>(R.id.view_article_view_like_btn),
                                R.drawable.article_dislike_selected
                            )
                            val json = JSONObject()
                            json.put("id", articleId)
                            httpPostJSON(
                                this@ArticleViewActivity,
                                "https://api.reader.example/articles/disliked",
                                json
                            ) { _, _, _, _ -> }
                            // The shown count is the loaded dislike count (0 when it has none)
                            // plus one.
                            findViewById<TextView>(R.id.view_article_view_dislike_text).text =
                                (article.optInt("dislikes") + 1).toString()
                        } else {
                            showMessage(
                                this@ArticleViewActivity,
                                "Note",
                                "You have already disliked this article"
                            ) { }
                        }
                    } else {
                        showMessage(
                            this@ArticleViewActivity,
                            "Note",
                            "You have already liked this article"
                        ) { }
                    }//end:else
                }//end:method

            //share article
            view.findViewById<ImageView>(R.id.view_article_view_share_img).setOnClickListener {
                // The shared link is built from the article id alone.
                shareText(
                    this@ArticleViewActivity,
                    "https://api.reader.example/articles-share/view?id=$articleId"
                )
            }

            // The related carousel appears only when the first relevance block has at least one
            // entry.
            getContentIndex(articleContent, "relevance")?.let { relevanceIndex ->
                val contentObject = articleContent.getJSONObject(relevanceIndex)
                val relevance = contentObject.getJSONArray("relevance")

                if (relevance.length() > 0) {
                    view = layoutInflater.inflate(
                        R.layout.view_article_view_related,
                        findViewById(R.id.article_view_root_layout),
                        false
                    )
                    // The adapter receives this activity as its delegate, so a tap on a related
                    // item lands in articleClicked.
                    val adapter = ArticleViewRelatedAdapter(applicationContext, relevance, this)
                    val rv = view.findViewById<RecyclerView>(R.id.view_article_view_related_rv)
                    rv.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                    rv.adapter = adapter
                    // Adds the divider between visible items, and the snap helper then settles
                    // each scroll on the item nearest the centre.
                    rv.addItemDecoration(ArticleViewRelatedRvItemDecorator(applicationContext))
                    LinearSnapHelper().attachToRecyclerView(rv)
                    findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                }
            }
        } else {
            // Offline, only a message is shown. Unlike the fetch failure in onCreate, the screen
            // stays open and the existing views are kept.
            showMessage(
                this,
                "Sorry!",
                "Please check your internet connection!"
            ) { }
        }//end:if
    }

    /**
     * Packs tags greedily into rows of at most three. At each position it takes three tags if
     * their measured widths sum below the available width, else two, else one, and fills unused
     * slots with an empty name and id -1. For example, with width 120 and tag widths 40, 50, 60,
     * 30: 40+50+60=150 is too wide, but 40+50=90 fits, so row one holds two tags; the remaining
     * 60+30=90 fits as row two.
     */
    private fun divideTags(
        tags: Array<String>,
        tagIds: Array<Int>
    ): List<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> {
        val dividedTags =
            arrayListOf<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>>()

        val metrics = DisplayMetrics()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.getRealMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(metrics)
        }

        // The available width is the screen width in pixels divided by scaledDensity, minus 24dp
        // converted to pixels.
        val width =
            metrics.widthPixels / resources.displayMetrics.scaledDensity - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24f,
                resources.displayMetrics
            )

        var i = 0
        while (i < tags.size) {
            // Each pass measures text at size 18 on a fresh Paint.
            val paint = Paint()
            paint.textSize = 18f
            if (tags.size - i >= 3) {
                if (paint.measureText(tags[i]) + paint.measureText(tags[i + 1]) + paint.measureText(
                        tags[i + 2]
                    ) < width) {
                    dividedTags.add(
                        Pair(
                            Triple(tags[i], tags[i + 1], tags[i + 2]),
                            Triple(tagIds[i], tagIds[i + 1], tagIds[i + 2])
                        )
                    )
                    // Together with the += 1 at the end of the loop, this skips all three grouped
                    // tags. The += 1 in the two-tag branches skips two, and the single-tag
                    // branches move on by one.
                    i += 2
                } else if (paint.measureText(tags[i]) + paint.measureText(tags[i + 1]) < width) {
                    dividedTags.add(
                        Pair(
                            Triple(tags[i], tags[i + 1], ""),
                            Triple(tagIds[i], tagIds[i + 1], -1)
                        )
                    )
                    i += 1
                } else {
                    // A tag too wide to share a row still gets a row to itself.
                    dividedTags.add(Pair(Triple(tags[i], "", ""), Triple(tagIds[i], -1, -1)))
                }
            } else if (tags.size - i == 2) {
                if (paint.measureText(tags[i]) + paint.measureText(tags[i + 1]) < width) {
                    dividedTags.add(
                        Pair(
                            Triple(tags[i], tags[i + 1], ""),
                            Triple(tagIds[i], tagIds[i + 1], -1)
                        )
                    )
                    i += 1
                } else {
                    dividedTags.add(Pair(Triple(tags[i], "", ""), Triple(tagIds[i], -1, -1)))
                }
            } else if (tags.size - i == 1) {
                dividedTags.add(Pair(Triple(tags[i], "", ""), Triple(tagIds[i], -1, -1)))
            }

            i += 1
        }

        return dividedTags
    }

    /**
     * Returns the index of the first content object that has the key, or null when none does or
     * the array is empty. getJSONObject throws if an element is not an object.
     */
    private fun getContentIndex(articleContentArray: JSONArray, key: String): Int? =
        (0 until articleContentArray.length()).firstOrNull { index ->
            articleContentArray.getJSONObject(
                index
            ).has(key)
        }


    /**
     * Gives one button the selected image and dims the other to half opacity. Callers pass the
     * buttons in either order, so the same helper styles both likes and dislikes.
     */
    private fun handleLikeDislikebutton(
        likeBtn: ImageView,
        dislikeBtn: ImageView,
        resource: Int
    ) {
        likeBtn.setImageResource(resource)
        dislikeBtn.alpha = 0.5f
    }

    // sets up the toolbar with a black back arrow and no title
    private fun setupActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.view_article_view_tool_bar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }
        val upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)
        // SRC_ATOP tints the arrow's opaque pixels with the colour while keeping its shape.
        upArrow?.colorFilter = PorterDuffColorFilter(
            ContextCompat.getColor(this, R.color.colorBlack),
            PorterDuff.Mode.SRC_ATOP
        )
        supportActionBar?.setHomeAsUpIndicator(upArrow)
    }

    /**
     * Opens this same screen again for the tapped related article id.
     */
    override fun articleClicked(articleId: Int) {
        val intent = Intent(this, ArticleViewActivity::class.java)
        intent.putExtra("ARTICLE_ID", articleId)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    /**
     * The icon shows whether the composite favourite key is already stored. Because it reads
     * articleData, it relies on the article having loaded.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(R.id.menu_article_view_favourites)

        val favouriteArticles =
            app.favoriteArticles

        val article = articleData.getJSONObject("article")

        // The key joins the id, title, short_desc and thumbnail_url with "~~", and must be built
        // exactly as in setFavouriteIcon for lookups to match. If the server later changes any of
        // those fields, an older stored key no longer matches.
        val favouriteKey = "$articleId~~" + article.getString("title") + "~~" + article.getString("short_desc") + "~~" + article.getString("thumbnail_url")

        //If This article id already present.
        item.setIcon(if (favouriteArticles.contains(favouriteKey)) ContextCompat.getDrawable(this, R.drawable.favorite_selected) else ContextCompat.getDrawable(this, R.drawable.favorite_default))

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            R.id.menu_article_view_favourites -> {
                setFavouriteIcon(item)
                return true
            }

            R.id.menu_article_view_text_size -> {
                // Values from -4 up to just below 4 step up by 2, and 4 wraps to -4, giving the
                // cycle -4, -2, 0, 2, 4, -4 from an even start. A value above 4 or below -4 is
                // left unchanged.
                var scale = app.articleViewFontSize

                if (scale >= -4.0f && scale < 4.0f) {
                    scale+= 2.0f
                } else if (scale == 4.0f) {
                    scale = -4f
                }
                app.saveArticleViewFontSize(scale)
                // The increment is saved first, then the whole article is re-rendered so every
                // block picks it up. This case falls through to the superclass call rather than
                // returning true.
                parseArticle()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Toggles the favourite: adds the composite key when absent, removes it when present, swaps
     * the icon to match and persists the list through saveFavoriteArticles. Adding also posts the
     * id to the same liked endpoint that the like button uses.
     */
    private fun setFavouriteIcon(item: MenuItem) {
        //If This article id already present.
        val article = articleData.getJSONObject("article")

        val favouriteKey = "$articleId~~" + article.getString("title") + "~~" + article.getString("short_desc") + "~~" + article.getString("thumbnail_url")

        val isArticleFavouriteAlready = app.favoriteArticles.contains(favouriteKey)

        if (isArticleFavouriteAlready) {
            item.setIcon(ContextCompat.getDrawable(this, R.drawable.favorite_selected))
        }
        // toggles: an existing favourite is removed, otherwise it is added
        item.setIcon(if (isArticleFavouriteAlready) ContextCompat.getDrawable(this, R.drawable.favorite_default) else ContextCompat.getDrawable(this, R.drawable.favorite_selected))

        if (!isArticleFavouriteAlready) {
            val json = JSONObject()
            json.put("id", articleId)
            httpPostJSON(
                this,
                "https://api.reader.example/articles/liked",
                json
            ) { _: Boolean, _: Int, _: JSONObject?, _: JSONArray? -> }
            app.favoriteArticles.add(favouriteKey)
        } else {
            app.favoriteArticles.remove(favouriteKey)
        }
        app.saveFavoriteArticles()
    }

    /**
     * Opens the article list for one tag: the tag id goes in CATEGORY_ID and the list type is
     * Type6.
     */
    private fun tagClicked(tagId: Int) {
        val intent = Intent(this, ArticlesListActivity::class.java)
        intent.putExtra("CATEGORY_ID", tagId)
        intent.putExtra("TYPE", ArticleType.Type6.value)

        startActivity(intent)
    }
}// End :- class ArticleViewActivity
