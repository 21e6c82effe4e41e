/*
 * Loads the article tags from the server and shows them as rows of up to three tappable labels,
 * with a search button above them. onCreateView inflates the layout, stores the application
 * object, wires the search button to a SearchDialog and starts an HTTP request. When the response
 * arrives and the fragment is still attached, the tag names and ids are copied into two parallel
 * arrays and passed to showTags. showTags has divideTags pack the tags into rows by measured text
 * width, then inflates one row view per group. A search or a tag tap opens ArticlesListActivity
 * through one shared launcher, whose callback calls LaunchActivity.showArticleAd whenever that
 * activity returns.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.fragments

import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.sylanix.apps.tamil.Siddha.history.ArticleType
import com.sylanix.apps.tamil.Siddha.history.LaunchActivity
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication
import com.sylanix.apps.tamil.Siddha.history.articles.ArticlesListActivity
import com.sylanix.apps.tamil.Siddha.history.dialog.SearchDialog
import com.sylanix.apps.tamil.Siddha.history.httpGetJSON

class ArticlesTagsFragment : Fragment() {

    private lateinit var fragment_category_article_search_btn: ImageView
    private lateinit var article_view_root_layout: LinearLayout
    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_articles_tags, container, false)
        fragment_category_article_search_btn =
            rootView.findViewById(R.id.fragment_category_article_search_btn)
        article_view_root_layout = rootView.findViewById(R.id.article_view_root_layout)

        // Everything in this block needs the host activity as a context; if activity is null, app
        // is not set here and no tags are requested.
        activity?.let { it ->
            // initialize the application variable
            app = it.application as ReaderApplication

            fragment_category_article_search_btn.setOnClickListener { _ ->
                val searchDialog = SearchDialog(it)
                searchDialog.show()
                // setDialog runs after show; the lambda gets the keyword the user entered and
                // opens the article list in Type8 mode with that keyword.
                searchDialog.setDialog(
                    "தங்கள் தேடுதல் வார்த்தையை ஆங்கிலத்தில் தரவும்",
                    "India",
                ) { keyword ->
                    val intent = Intent(it, ArticlesListActivity::class.java)
                    intent.putExtra("KEYWORD", keyword)
                    intent.putExtra("TYPE", ArticleType.Type8.value)
                    // The launcher is a property initializer, so it is registered when the
                    // fragment is constructed, before it is created, as the Activity Result API
                    // requires.
                    startActivityForResult.launch(intent)
                }
            }

            val tagsIdNameList = ArrayList<Triple<Int, String, String>>()
            // The callback gets a success flag, the HTTP status, a parsed object and a parsed
            // array; only the object is read.
            httpGetJSON(it, "http://api.reader.example/articles/tags") { success, respCode, jsonObj, jsonArr ->
                if (isAdded) {
                    if (success && respCode == 200 && jsonObj != null && jsonObj.length() > 0) {
                        val tagsArray = jsonObj.getJSONArray("tags")
                        // tagsArr and tagsIdArr are parallel: index i holds the name and id of the
                        // same tag. For example, {"tags":[{"id":4,"name":"Herbs"}, ...]} puts
                        // "Herbs" in tagsArr[0] and 4 in tagsIdArr[0].
                        val tagsArr = Array(tagsArray.length()) { "" }
                        val tagsIdArr = Array(tagsArray.length()) { 0 }
                        for (i in 0 until tagsArray.length()) {
                            tagsIdNameList.add(
                                Triple(
                                    tagsArray.getJSONObject(i).getInt("id"),
                                    tagsArray.getJSONObject(i).getString("name"),
                                    tagsArray.getJSONObject(i).getString("desc")
                                )
                            )
                            tagsArr[i] = tagsArray.getJSONObject(i).getString("name")
                            tagsIdArr[i] = tagsArray.getJSONObject(i).getInt("id")
                        }
                        showTags(tagsArr, tagsIdArr)
                    }
                }
            }
        }

        return rootView
    }

    companion object {
        fun newInstance(): ArticlesTagsFragment {
            return ArticlesTagsFragment()
        }
    }

    override fun onStart() {
        super.onStart()
        app.articleViewed = false
    }

    /**
     * Each Pair from divideTags becomes one row: the first Triple holds up to three names and the
     * second holds the matching ids. A slot is shown and clickable only when its name is
     * non-empty, so the "" and -1 padding never gets a listener. The id is stored in the view's
     * tag and read back on click.
     */
    private fun showTags(tagsArr: Array<String>, tagsIdArr: Array<Int>) {
        val divList = divideTags(tagsArr, tagsIdArr)
        for (i in divList.indices) {
            val tagsView = layoutInflater.inflate(
                R.layout.view_article_view_tag3,
                article_view_root_layout,
                false
            )

            val tag1TxtView = tagsView.findViewById<TextView>(R.id.view_article_tag1_txt)
            val tag2TxtView = tagsView.findViewById<TextView>(R.id.view_article_tag2_txt)
            val tag3TxtView = tagsView.findViewById<TextView>(R.id.view_article_tag3_txt)

            var tagLen = divList[i].first.first.length
            if (tagLen > 0) {
                tag1TxtView.visibility = TextView.VISIBLE
                tag1TxtView.text = divList[i].first.first
                tag1TxtView.tag = divList[i].second.first
                tag1TxtView.setOnClickListener {
                    tagClicked(tag1TxtView.tag as Int)
                }
            }

            tagLen = divList[i].first.second.length
            if (tagLen > 0) {
                tag2TxtView.visibility = TextView.VISIBLE
                tag2TxtView.text = divList[i].first.second
                tag2TxtView.tag = divList[i].second.second
                tag2TxtView.setOnClickListener {
                    tagClicked(tag2TxtView.tag as Int)
                }
            }

            tagLen = divList[i].first.third.length
            if (tagLen > 0) {
                tag3TxtView.visibility = TextView.VISIBLE
                tag3TxtView.text = divList[i].first.third
                tag3TxtView.tag = divList[i].second.third
                tag3TxtView.setOnClickListener {
                    tagClicked(tag3TxtView.tag as Int)
                }
            }

            article_view_root_layout.addView(tagsView)
        }
    }

    /**
     * Opens the article list in Type6 mode for the tapped tag's id, through the same launcher as
     * search.
     */
    private fun tagClicked(tag: Int) {
        val intent = Intent(activity, ArticlesListActivity::class.java)
        intent.putExtra("CATEGORY_ID", tag)
        intent.putExtra("TYPE", ArticleType.Type6.value)
        startActivityForResult.launch(intent)
    }

    /**
     * Packs tags greedily, left to right: it takes three tags if their combined width fits,
     * otherwise two, otherwise one. Short rows are padded with "" names and -1 ids.
     */
    private fun divideTags(
        tagsArr: Array<String>,
        tagsIdArr: Array<Int>,
    ): List<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> {
        val tagsList: MutableList<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> =
            ArrayList()

        // From API 30 the activity's display gives real metrics; older versions use the window
        // manager's default display. If activity is null, widthPixels stays 0, realWidth goes
        // negative, and every tag gets its own row.
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.display?.getRealMetrics(displayMetrics)
        } else {
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        }

        // Takes the screen width divided by scaledDensity, minus 24dp converted to pixels. With
        // 1080 pixels and density and scaledDensity both 3, this is 1080 / 3 - 72 = 288.
        val realWidth =
            displayMetrics.widthPixels / resources.displayMetrics.scaledDensity -
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 24F, resources.displayMetrics
                    )

        var i = 0
        // At least one tag remains on every pass, so exactly one branch runs and advances i by 1,
        // 2 or 3, and the loop ends.
        while (i < tagsArr.size) {
            val paint = Paint()
            // Widths are measured at a fixed paint size of 18, not with the TextViews' own text
            // size.
            paint.textSize = 18F
            if (tagsArr.size - i >= 3) {
                // check if three items will fit
                val actualWidth =
                    paint.measureText(tagsArr[i]) + paint.measureText(tagsArr[i + 1]) +
                            paint.measureText(tagsArr[i + 2])
                // The comparison is strict, so a total exactly equal to realWidth does not fit.
                // For example, with realWidth 288 and widths 120, 100 and 90, the sum 310 fails;
                // 120 + 100 = 220 fits, so this becomes a two-tag row and i advances by 2.
                if (actualWidth < realWidth) {
                    tagsList.add(
                        Pair(
                            Triple(tagsArr[i], tagsArr[i + 1], tagsArr[i + 2]),
                            Triple(tagsIdArr[i], tagsIdArr[i + 1], tagsIdArr[i + 2]),
                        )
                    )
                    i += 3
                    continue
                }
                // check if two items will fit
                var partialWidth = paint.measureText(tagsArr[i]) + paint.measureText(tagsArr[i + 1])
                // If even two tags exceed the width, the first tag takes a row alone, however wide
                // it is.
                if (partialWidth < realWidth) {
                    tagsList.add(
                        Pair(
                            Triple(
                                tagsArr[i],
                                tagsArr[i + 1],
                                ""
                            ),
                            Triple(tagsIdArr[i], tagsIdArr[i + 1], -1),
                        )
                    )
                    i += 2
                    continue
                }
                // single item
                tagsList.add(
                    Pair(
                        Triple(tagsArr[i], "", ""),
                        Triple(tagsIdArr[i], -1, -1),
                    )
                )
                i += 1
                continue
            } else if (tagsArr.size - i == 2) {
                // check if two items will fit
                val partialWidth =
                    paint.measureText(tagsArr[i]) + paint.measureText(tagsArr[i + 1])
                // Exactly two tags remain, so a three-tag row is impossible; this uses the same
                // two-or-one choice as above.
                if (partialWidth < realWidth) {
                    tagsList.add(
                        Pair(
                            Triple(
                                tagsArr[i],
                                tagsArr[i + 1],
                                ""
                            ),
                            Triple(tagsIdArr[i], tagsIdArr[i + 1], -1),
                        )
                    )
                    i += 2
                    continue
                }
                // single item
                tagsList.add(
                    Pair(
                        Triple(tagsArr[i], "", ""),
                        Triple(tagsIdArr[i], -1, -1),
                    )
                )
                i += 1
                continue
            } else if (tagsArr.size - i == 1) {
                // single item
                tagsList.add(
                    Pair(
                        Triple(tagsArr[i], "", ""),
                        Triple(tagsIdArr[i], -1, -1),
                    )
                )
                i += 1
                continue
            }
        }

        return tagsList
    }

    /**
     * Set in onCreateView and read in onStart, which the fragment lifecycle runs after
     * onCreateView. onStart resets articleViewed to false each time the fragment becomes visible.
     */
    private lateinit var app: ReaderApplication

    // below code is used to launch activity for result
    val startActivityForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        (activity as LaunchActivity).showArticleAd()
    }

}
