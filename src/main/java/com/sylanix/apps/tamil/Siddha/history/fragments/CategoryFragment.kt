/*
 * Builds the content of one store-category tab from the list held at the fragment's index in the
 * application's store data. onStart picks one of three layouts by category title: a promotional
 * app list fetched as JSON, a tabbed pager of article sections, or a book list. All three share
 * the RecyclerView articles_home_list and the connection-message layout. The host activity must
 * implement the refresh, book and promo delegate interfaces, because onCreate casts to them and
 * all later clicks are forwarded through them. Article clicks open list or reader activities
 * through one result launcher, which shows an article ad when the user comes back.
 */
package com.sylanix.apps.tamil.Siddha.history.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.Siddha.history.ArticleType
import com.sylanix.apps.tamil.Siddha.history.LaunchActivity
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication
import com.sylanix.apps.tamil.Siddha.history.articles.ArticleViewActivity
import com.sylanix.apps.tamil.Siddha.history.articles.ArticlesListActivity
import com.sylanix.apps.tamil.Siddha.history.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.Siddha.history.articles.fragments.ArticlesAuthorsFragment
import com.sylanix.apps.tamil.Siddha.history.articles.fragments.ArticlesCategoriesFragment
import com.sylanix.apps.tamil.Siddha.history.articles.fragments.ArticlesFavouritesFragment
import com.sylanix.apps.tamil.Siddha.history.articles.fragments.ArticlesHomeFragment
import com.sylanix.apps.tamil.Siddha.history.articles.fragments.ArticlesLatestFragment
import com.sylanix.apps.tamil.Siddha.history.articles.fragments.ArticlesTagsFragment
import com.sylanix.apps.tamil.Siddha.history.articles.fragments.ArticlesTrendingFragment
import com.sylanix.apps.tamil.Siddha.history.data.AppData
import com.sylanix.apps.tamil.Siddha.history.data.BookData
import com.sylanix.apps.tamil.Siddha.history.data.CategoryData
import com.sylanix.apps.tamil.Siddha.history.data.PagerData
import com.sylanix.apps.tamil.Siddha.history.delegates.LaunchBookDelegate
import com.sylanix.apps.tamil.Siddha.history.delegates.LaunchPromoDelegate
import com.sylanix.apps.tamil.Siddha.history.delegates.LaunchRefreshDelegate
import com.sylanix.apps.tamil.Siddha.history.dpToPixel
import com.sylanix.apps.tamil.Siddha.history.httpGetJSON
import com.sylanix.apps.tamil.Siddha.history.showImage

import org.json.JSONObject

class CategoryFragment : Fragment(), ArticleHomeDelegate {
    /**
     * Stays at -1 until newInstance or the arguments bundle sets it, and is used as an index into
     * the store categories, so it must be set before onCreate reads it.
     */
    private var tabIndex = -1
    private var category: CategoryData = CategoryData()
    private var delegate: LaunchRefreshDelegate? = null
    private var delegateBook: LaunchBookDelegate? = null
    /**
     * Internal so the promo adapter built in populateAppListView can pass it to each
     * AppPromoViewHolder for app clicks.
     */
    internal var delegateAppPromo: LaunchPromoDelegate? = null
    private var hideAdBanner = false
    private val imageLoader = ImageLoader.getInstance()
    private var imageOptions: DisplayImageOptions? = null
    /**
     * Resolved on first use, in onCreate, when the fragment is attached; the cast fails if the
     * application class is not ReaderApplication.
     */
    private val app by lazy { activity?.application as ReaderApplication }
    /**
     * The seven entries set the pager's page count and the tab labels, so any change here must
     * stay in step with the position switch in showArticles.
     */
    internal val articleTitles = arrayOf("Home", "Trending", "New", "Favourites", "Categories", "Authors", "Tags")

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created. The
     * callback ignores the result code and requires the host to be a LaunchActivity.
     */
    private val startActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            (activity as LaunchActivity).showArticleAd()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance sets tabIndex directly, so it holds its value only while this instance
        // lives. A recreated fragment starts at -1 and takes the index from its arguments under
        // INDEX.
        if (null != savedInstanceState && tabIndex == -1)
            tabIndex = requireArguments().getInt("INDEX")
        // Copies the category reference once; the book adapter and onBindViewHolder read pageData
        // through this field.
        category = app.storeData.categories[tabIndex]

        // ImageLoader is a process-wide singleton, so only the first fragment to get here
        // configures it; later fragments reuse that configuration.
        if (!imageLoader.isInited) {
            val conf = ImageLoaderConfiguration.Builder(activity)
                .build()
            imageLoader.init(conf)
        }

        // Requires the category to have at least one entry, because only element 0 is checked to
        // choose the failure image for the whole list.
        val isAppData = (category.pageData[0] is AppData)

        imageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .showImageOnFail(if (isAppData) R.drawable.no_app else R.drawable.no_image)
            .build()

        // Either preference hides the remove-ads banner, and hideRemoveAdBanner can later force it
        // on.
        hideAdBanner = app.adsRemovedBannerPref || app.adsRemoved
        // These three casts throw ClassCastException unless the host activity implements all of
        // the delegate interfaces.
        delegate = activity as LaunchRefreshDelegate
        delegateBook = activity as LaunchBookDelegate
        delegateAppPromo = activity as LaunchPromoDelegate
    }

    override fun onStart() {
        super.onStart()

        // Skips all wiring while the fragment is detached. The refresh button always reports this
        // fragment's tabIndex, so the host knows which tab to reload.
        activity?.let { activity ->
            requireView().findViewById<ImageView>(R.id.fragment_category_refresh_btn)
                .setOnClickListener { _: View ->
                    delegate?.refreshLaunch(
                        tabIndex
                    )
                }

            // Title matches pick the layout: the first literal selects the promo app list, the
            // second selects the articles pager, and any other title shows books.
            if (app.storeData.categories[tabIndex].title == "எமது பிற செயலிகள்") {
                if (app.isDeviceOnline()) {
                    requireView().findViewById<ImageView>(R.id.fragment_category_refresh_btn)
                        .visibility = View.GONE
                    // Fetch apps data from server
                    val handler = Handler(Looper.getMainLooper())
                    // The request is posted to the main looper, so it starts after onStart
                    // returns.
                    handler.post {
                        val jsonUrl =
                            "https://cdn.example/samayal/promo_samayal.json"
                        httpGetJSON(activity, jsonUrl) { success, statusCode, jsonObject, jsonArray ->
                            if (success && isAdded && statusCode == 200 && jsonObject != null) {
                                // Flattens the sections into one list in which each header entry
                                // comes before its own apps. Two sections with 2 and 1 apps give
                                // five entries: header, app, app, header, app.
                                val mutList = mutableListOf<AppDataPromo>()
                                val sections = jsonObject.getJSONArray("sections")
                                for (i in 0 until sections.length()) {
                                    val section = sections.getJSONObject(i)
                                    val appPromo = AppDataPromo()
                                    appPromo.setSection(section.getString("title"))
                                    mutList.add(appPromo)

                                    val apps = section.getJSONArray("apps")
                                    for (j in 0 until apps.length()) {
                                        val promoApp = AppDataPromo()
                                        val objAppJson = apps.getJSONObject(j)
                                        promoApp.setApp(objAppJson)
                                        mutList.add(promoApp)
                                    }
                                }

                                // Missing keys in the JSON make the org.json getters throw before
                                // this line runs, so a partly parsed list is never shown.
                                populateAppListView(mutList)
                            }
                        }
                    }
                } else {
                    // When offline, the promo list is not fetched; the connection message and the
                    // refresh button let the user try again through refreshLaunch.
                    requireView().findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.fragment_category_refresh_btn).visibility =
                        View.VISIBLE
                }
            } else if (app.storeData.categories[tabIndex].title == "கட்டுரைகள்") {
                // Loads the pager only when online and the articleViewed flag on the application
                // is still false. The "please wait" text stays up until showArticles swaps it
                // back.
                if (app.isDeviceOnline() && !app.articleViewed) {
                    requireView().findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.fragment_category_check_connection_txt).text = resources.getString(R.string.please_wait)
                    requireView().findViewById<ImageView>(R.id.fragment_category_refresh_btn).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.articles_home_list)
                        ?.setVisibility(View.GONE)
                    requireView().findViewById<TabLayout>(R.id.article_home_tab_layout)
                        ?.setVisibility(View.VISIBLE)
                    requireView().findViewById<ViewPager2>(R.id.articles_home_view_pager)
                        ?.setVisibility(View.VISIBLE)
                    // Builds the pager synchronously, so the waiting text is replaced within this
                    // same onStart call.
                    showArticles(activity)
                } else {
                    // The connection message shows only while articleViewed is false; the refresh
                    // button stays available in both cases.
                    requireView().findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout)?.visibility = if (app.articleViewed) View.GONE else View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.fragment_category_refresh_btn).visibility = View.VISIBLE
                }
            } else {
                // Book categories need no network check. The adapter is null if the host activity
                // gave no book delegate.
                requireView().findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.articles_home_list).adapter =
                    delegateBook?.let { BookPreviewListAdapter(it) }
            }
        }
    }

    private fun showArticles(activity: FragmentActivity) {
        // FragmentStateAdapter(this) makes the article pages child fragments of this fragment, so
        // they follow its lifecycle and not the activity's.
        requireView().findViewById<ViewPager2>(R.id.articles_home_view_pager).adapter =
            object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int {
                    return articleTitles.size
                }

                override fun createFragment(position: Int): Fragment {
                    // Positions follow the articleTitles order. The else branch covers only
                    // positions outside 0..6, which the item count of seven never produces.
                    return when (position) {
                        0 -> ArticlesHomeFragment.newInstance()
                        1 -> ArticlesTrendingFragment()
                        2 -> ArticlesLatestFragment()
                        3 -> ArticlesFavouritesFragment()
                        4 -> ArticlesCategoriesFragment()
                        5 -> ArticlesAuthorsFragment()
                        6 -> ArticlesTagsFragment()
                        else -> ArticlesFavouritesFragment()
                    }
                }
            }

        // attach needs the pager adapter already set, so this must come after the assignment
        // above. Each tab takes its label from articleTitles at the same position.
        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.article_home_tab_layout), requireView().findViewById<ViewPager2>(R.id.articles_home_view_pager)) { tab,
                                                                                                                                                               position ->
            tab.text =
                articleTitles[position]
        }.attach()

        requireView().findViewById<ViewPager2>(R.id.articles_home_view_pager)
            ?.setVisibility(View.VISIBLE)
        // Hides the "please wait" message that onStart showed before calling this method.
        requireView().findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout)
            ?.setVisibility(View.GONE)
        // Puts the connection-message text back so the layout reads correctly the next time it is
        // shown for offline use.
        requireView().findViewById<TextView>(R.id.fragment_category_check_connection_txt)
            ?.setText(resources.getString(R.string.check_internet_message))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_category, container, false)
    }

    /**
     * One row of the promo list. isApp separates app entries from section headers, and headers
     * keep the empty defaults for id, image and subtitle.
     */
    internal class AppDataPromo {
        var isApp = false
        var title = ""
        var subTitle = ""
        var id = ""
        var img = ""
        /**
         * Used only for app entries; setApp replaces it with the server value, and setAppData maps
         * it to a rating image.
         */
        var rating = 10

        /**
         * Each org.json getter throws JSONException if its key is missing or has the wrong type,
         * so one bad app entry stops the whole parse.
         */
        fun setApp(appJSON: JSONObject) {
            this.isApp = true
            this.title = appJSON.getString("title")
            this.subTitle = appJSON.getString("subtitle")
            this.id = appJSON.getString("id")
            this.img = appJSON.getString("img_url")
            this.rating = appJSON.getInt("rating")
        }

        /**
         * Headers set only the title; the other fields keep their defaults.
         */
        fun setSection(title: String) {
            this.isApp = false
            this.title = title
        }
    }

    /**
     * Holds either a section header (viewType 1) or an app row (any other type). Only the views
     * for that type are looked up, so the other lateinit fields stay uninitialized.
     */
    internal class AppPromoViewHolder(
        rootView: View,
        viewType: Int,
        activity: FragmentActivity,
        delegateAppPromo: LaunchPromoDelegate?,
        apps: List<AppDataPromo>
    ) :
        RecyclerView.ViewHolder(rootView) {
        lateinit var promoAppRating: ImageView
        lateinit var promoAppIcon: ImageView
        lateinit var promoTitle: TextView
        lateinit var promoSubTitle: TextView

        /**
         * The adapter's getItemViewType maps headers to 1 and apps to 0, which keeps this lookup
         * in step with the isApp check in setAppData.
         */
        init {
            if (viewType == 1) {
                promoTitle = rootView.findViewById(R.id.promoTitle)
            } else {

                promoTitle = rootView.findViewById(R.id.fragment_promo_app_title)
                promoSubTitle = rootView.findViewById(R.id.fragment_promo_app_subtitle)
                promoAppRating = rootView.findViewById(R.id.fragment_promo_app_rating)
                promoAppIcon = rootView.findViewById(R.id.fragment_promo_app_icon)
            }

            // The click plays the button animation first and sends the promo id only when it ends.
            // A header row sends its default empty id.
            rootView.setOnClickListener {
                val animation: Animation =
                    AnimationUtils.loadAnimation(activity, R.anim.button_click).apply {
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(p0: Animation?) {
                            }

                            override fun onAnimationEnd(p0: Animation?) {
                                // Reads adapterPosition when the animation ends, not when the
                                // click happens, so the id comes from the row currently bound to
                                // this holder.
                                delegateAppPromo?.promoClicked(apps[adapterPosition].id)
                            }

                            override fun onAnimationRepeat(p0: Animation?) {
                            }

                        })
                    }
                rootView.startAnimation(animation)
            }
        }

        /**
         * Touches the subtitle, icon and rating views only for app entries, the only holders where
         * those lateinit fields were assigned.
         */
        fun setAppData(appDataPromo: AppDataPromo, activity: FragmentActivity) {
            if (appDataPromo.isApp) {
                promoTitle.text = appDataPromo.title
                promoSubTitle.text = appDataPromo.subTitle

                val imgUrl = "https://cdn.example/promo/${appDataPromo.img}"
                showImage(activity, imgUrl, promoAppIcon)

                // A rating of 9 or 10 gets its own image, and any other value, such as 7 or 8,
                // falls back to the rating-eight image.
                promoAppRating.setImageResource(
                    when (appDataPromo.rating) {
                        9 -> R.drawable.rating_nine
                        10 -> R.drawable.rating_ten
                        else -> R.drawable.rating_eight
                    }
                )
            } else {
                promoTitle.text = appDataPromo.title
            }
        }
    }

    /**
     * Returns null and changes nothing when the fragment has no activity. Otherwise it swaps the
     * adapter on the UI thread, replacing whatever list the RecyclerView showed before.
     */
    internal fun populateAppListView(apps: List<AppDataPromo>): Unit? {
        return activity?.runOnUiThread {
            requireView().findViewById<RecyclerView>(R.id.articles_home_list).adapter =
                object : RecyclerView.Adapter<AppPromoViewHolder>() {
                    override fun onCreateViewHolder(
                        parent: ViewGroup,
                        viewType: Int
                    ): AppPromoViewHolder {
                        // View type 0 is an app row and gets the app layout; type 1 is a header
                        // and gets the title layout.
                        return if (viewType == 0) {
                            AppPromoViewHolder(
                                LayoutInflater.from(context)
                                    .inflate(R.layout.fragment_promo_app, parent, false),
                                viewType, activity!!, delegateAppPromo, apps
                            )
                        } else {
                            AppPromoViewHolder(
                                LayoutInflater.from(context)
                                    .inflate(R.layout.fragment_promo_title, parent, false),
                                viewType, activity!!, delegateAppPromo, apps
                            )
                        }
                    }

                    override fun onBindViewHolder(holder: AppPromoViewHolder, position: Int) {
                        val promo = apps[position]
                        holder.setAppData(promo, activity!!)
                    }

                    override fun getItemCount(): Int {
                        return apps.size
                    }

                    override fun getItemViewType(position: Int): Int {
                        // Must agree with the view-type branch in onCreateViewHolder and the
                        // viewType check in AppPromoViewHolder.
                        return if (apps[position].isApp) 0 else 1
                    }

                }
        }
    }

    /**
     * Returns null and leaves hideAdBanner unchanged when the view has not been created yet.
     */
    fun hideRemoveAdBanner(): Unit? {
        return view?.let {
            hideAdBanner = true
            it.findViewById<RelativeLayout>(R.id.fragment_category_remove_ads_banner)
                .visibility = View.GONE
        }
    }

    /**
     * One book row. Each click is sent to the book delegate with the category and the adapter
     * position.
     */
    internal class BookPreviewHolder
    internal constructor(
        rootView: View, category: CategoryData, delegate: LaunchBookDelegate,
        activity: FragmentActivity?
    ) :
        RecyclerView.ViewHolder(rootView) {
        var thumbnail: ImageView = rootView.findViewById(R.id.fragment_book_thumbnail_img)
        var titleTextView: TextView = rootView.findViewById(R.id.fragment_section_title)
        var authorTextView: TextView = rootView.findViewById(R.id.fragment_chapter_title)
        var descTextView: TextView = rootView.findViewById(R.id.fragment_book_content)
        var readHearLayout: ConstraintLayout =
            rootView.findViewById(R.id.fragment_book_read_heard)
        var listenButton: Button = rootView.findViewById(R.id.fragment_book_hear_btn)
        var readButton: Button = rootView.findViewById(R.id.fragment_book_read_btn)

        // All three listeners call the delegate while building the argument for performOnClick,
        // and they use activity!!, so a click after detach throws.
        init {
            listenButton.setOnClickListener {
                performOnClick(listenButton, activity!!, delegate.listenBookClicked(category, adapterPosition))
            }


            readButton.setOnClickListener {
                performOnClick(readButton, activity!!, delegate.readBookClicked(category, adapterPosition))
            }

            rootView.setOnClickListener {
                performOnClick(rootView, activity!!, delegate.bookClicked(category, adapterPosition))
            }
        }

        // The click action has already run by the time the animation starts
        fun performOnClick(view: View, activity: FragmentActivity, func: Unit) {
            val animation = AnimationUtils.loadAnimation(activity, R.anim.button_click)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                }

                override fun onAnimationRepeat(animation: Animation?) {

                }
            })
            view.startAnimation(animation)
        }

        // Binds text for any PagerData, but only BookData entries get the read/listen layout, the
        // author and the thumbnail image and size.
        fun setData(
            pageData: PagerData,
            tabIndex: Int,
            imageLoader: ImageLoader,
            imageOptions: DisplayImageOptions,
            activity: FragmentActivity
        ) {
            this.titleTextView.text = pageData.title
            this.descTextView.text = pageData.desc
            // This fixed author text is written first and is replaced a few lines below for
            // BookData entries.
            this.authorTextView.text = "அருண் குமார்"

            if (pageData is BookData) {
                // Audio books show the read/listen buttons and cut the description to 2 lines to
                // make room; other books hide the buttons and allow 4 lines.
                if (pageData.isAudioBook) {
                    this.readHearLayout.visibility = View.VISIBLE
                    this.descTextView.maxLines = 2
                } else {
                    this.readHearLayout.visibility = View.GONE
                    this.descTextView.maxLines = 4
                }

                this.authorTextView.text = pageData.author

                val imgName = pageData.id
                imageLoader.displayImage(
                    "https://cdn.example/books/store/tamil/$imgName.png",
                    this.thumbnail,
                    imageOptions
                )
                // Sets the thumbnail to 80 by 105 dp, converted to pixels for the current screen,
                // then asks for a new layout pass so the new size takes effect.
                val layoutParams = this.thumbnail.layoutParams
                layoutParams.height = dpToPixel(activity, 105f)
                layoutParams.width = dpToPixel(activity, 80f)
                this.thumbnail.requestLayout()
            }

        }
    }

    /**
     * Inner class so it can read the fragment's category, imageLoader, imageOptions and tabIndex
     * when binding.
     */
    private inner class BookPreviewListAdapter(val delegate: LaunchBookDelegate) :
        RecyclerView.Adapter<BookPreviewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): BookPreviewHolder {

            return BookPreviewHolder(
                LayoutInflater.from(this@CategoryFragment.context)
                    .inflate(R.layout.layout_book_list_item, parent, false),
                this@CategoryFragment.category,
                delegate, activity
            )
        }

        override fun onBindViewHolder(readerBookPreviewHolder: BookPreviewHolder, position: Int) {
            val pageData = category.pageData[position]
            // Rows are left unbound if imageOptions is not built yet or the fragment is detached.
            if (imageOptions != null)
                activity?.let {
                    readerBookPreviewHolder.setData(
                        pageData,
                        this@CategoryFragment.tabIndex,
                        this@CategoryFragment.imageLoader,
                        imageOptions!!,
                        it
                    )
                }
        }

        override fun getItemCount(): Int {
            return category.pageData.size
        }
    }

    /**
     * Opens the activity that matches the article type, always through startActivityForResult, so
     * returning from it triggers the article ad.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        when (type) {
            // Types 6 and 7 pass CATEGORY_ID, while type 8 passes the search string as KEYWORD;
            // all three also pass the type value as TYPE.
            ArticleType.Type6, ArticleType.Type7, ArticleType.Type8 -> {// 6: Category list / 7: Category / 8: Tag
                val articles = Intent(activity, ArticlesListActivity::class.java)
                if (type == ArticleType.Type6) {// 6: Category list
                    articles.putExtra("CATEGORY_ID", id)
                } else if (type == ArticleType.Type7) {// 7: Category
                    articles.putExtra("CATEGORY_ID", id)
                } else { // Tags list
                    articles.putExtra("KEYWORD", searchString)
                }
                articles.putExtra("TYPE", type.value)
                startActivityForResult.launch(articles)
            }
            // Types 13 and 14 carry the same extras as types 6 and 7 and open the same list
            // activity.
            ArticleType.Type13 -> {
                val articles = Intent(activity, ArticlesListActivity::class.java)
                articles.putExtra("CATEGORY_ID", id)
                articles.putExtra("TYPE", type.value)
                startActivityForResult.launch(articles)
            }
            ArticleType.Type14 -> {
                val articles = Intent(activity, ArticlesListActivity::class.java)
                articles.putExtra("CATEGORY_ID", id)
                articles.putExtra("TYPE", type.value)
                startActivityForResult.launch(articles)
            }
            else -> {
                // Any other type opens the reader for a single article and passes only its id; no
                // TYPE extra is sent.
                val articleViewIntent = Intent(activity, ArticleViewActivity::class.java)
                articleViewIntent.putExtra("ARTICLE_ID", id)

                startActivityForResult.launch(articleViewIntent)
            }
        }
    }

    companion object {
        /**
         * Writes the index both to the field and to the arguments bundle, so a fragment the system
         * recreates can read it back in onCreate.
         */
        fun newInstance(tabIndex: Int): CategoryFragment {
            val fragment = CategoryFragment()
            fragment.tabIndex = tabIndex
            val args = Bundle()
            args.putInt("INDEX", tabIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
