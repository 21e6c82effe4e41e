/*
 * Robolectric tests for the articles section, run against the stub server and its data file.
 * articlesTab opens the launch screen on its articles tab, and page selects one of the seven inner
 * tabs and finds that tab's fragment. rowsOf, titles and texts then read what the lists show.
 * startedList and openList take the list screen an intent started, check it, and open it, while
 * openArticle opens one article directly. server and serverArticle ask the server itself, so the
 * expected counts and orders are read fresh rather than fixed.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.Siddha.history.articles.ArticleViewActivity
import com.sylanix.apps.tamil.Siddha.history.articles.ArticlesListActivity
import com.sylanix.apps.tamil.Siddha.history.fragments.CategoryFragment
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * The articles section against the stub server's articles API: the articles tab of the launch
 * screen and its seven tabs, the paged lists they open, and the article screen.
 */
@RunWith(RobolectricTestRunner::class)
class ArticlesJobsTest {
    companion object {
        /** Activities get display contexts, as on a device (the tag rows measure the display). */
        @BeforeClass @JvmStatic fun displayContexts() { System.setProperty("robolectric.createActivityContexts", "true") }
        /**
         * The property is cleared after the class, so test classes run later in the same JVM get
         * Robolectric's default contexts again.
         */
        @AfterClass @JvmStatic fun plainContexts() { System.clearProperty("robolectric.createActivityContexts") }
    }

    /**
     * Article 1's title. It is also the title stored in the favourite that the first test seeds.
     */
    private val temple = "தஞ்சைப் பெரிய கோயில்"
    /**
     * The expected titles are read from the same data file the stub server serves, so lists can be
     * checked by article id. The path is resolved against the working directory the tests run in.
     */
    private val data = JSONObject(java.io.File("stubs/server/data/articles.json").readText()).getJSONArray("articles")
    /**
     * Scans every article for the id. first throws NoSuchElementException when no article has that
     * id.
     */
    private fun titleOf(id: Int) = (0 until data.length()).map { data.getJSONObject(it) }.first { it.getInt("id") == id }.getString("title")

    /** The launch screen on its articles tab (the last), and that tab's CategoryFragment. */
    private fun articlesTab(): Pair<ActivityController<LaunchActivity>, CategoryFragment> {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // view tree exists.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val tabs = launch.get().findViewById<TabLayout>(R.id.tabLayout)
        // The launch screen's tabs are added after setup, so the test waits until at least one is
        // present before choosing one.
        waitFor("the store's tabs") { tabs.tabCount > 0 }
        // The articles tab is the last one, whatever the number of tabs.
        tabs.getTabAt(tabs.tabCount - 1)!!.select()
        var fragment: CategoryFragment? = null
        // Several CategoryFragments may exist. The wanted one is the fragment whose view is
        // already made and whose inner tab layout has all seven tabs.
        waitFor("the article tabs") {
            fragment = launch.get().supportFragmentManager.fragments.filterIsInstance<CategoryFragment>()
                .firstOrNull { it.view?.findViewById<TabLayout>(R.id.article_home_tab_layout)?.tabCount == 7 }
            fragment != null
        }
        // fragment is set by the time waitFor returns, because its condition only passes once a
        // match was stored.
        return launch to fragment!!
    }

    /** Selects the article tab and returns its fragment once its view is made. */
    private fun CategoryFragment.page(index: Int): Fragment {
        // Selecting the tab makes the pager show that page. The page's fragment may not exist yet
        // at this point.
        requireView().findViewById<TabLayout>(R.id.article_home_tab_layout).getTabAt(index)!!.select()
        var page: Fragment? = null
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which by
        // default is the position, so page 3 is "f3". The wait also requires that the fragment's
        // view has been created.
        waitFor("article tab $index") { page = childFragmentManager.findFragmentByTag("f$index"); page?.view != null }
        return page!!
    }

    private fun rowsOf(list: RecyclerView, count: Int): RecyclerView {
        // Requiring both the adapter count and at least one laid-out child means row views exist
        // before anything reads them. The count must match exactly, so a list that is still
        // growing keeps the wait going.
        waitFor("$count rows") { list.adapter?.itemCount == count && list.childCount > 0 }
        return list
    }

    /**
     * Blank texts, such as empty labels, are dropped, so assertions list only the visible words.
     */
    private fun texts(view: View) = textsIn(view).filter { it.isNotBlank() }

    /** The titles of a list's rows, each scrolled into view. */
    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { i ->
        list.scrollToPosition(i)
        // Running the main looper lets the scroll lay out row i. Without it,
        // findViewHolderForAdapterPosition could return null and the !! would fail.
        ShadowLooper.idleMainLooper()
        // A row's title is taken to be its first non-blank text.
        texts(list.findViewHolderForAdapterPosition(i)!!.itemView).first()
    }

    /**
     * Opens the tab's search dialog, types the keyword and confirms it. The looper is then idled
     * so the list screen the search starts is recorded before the caller looks for it.
     */
    private fun search(fragment: Fragment, keyword: String) {
        fragment.requireView().findViewById<View>(R.id.fragment_category_article_search_btn).performClick()
        // Fails at once with a null-pointer error when the button showed no dialog.
        val dialog = shownDialog()!!
        dialog.findViewById<EditText>(R.id.searchEditText).setText(keyword)
        dialog.findViewById<View>(R.id.okDialogBtn).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Takes the next recorded activity start and requires it to target the list screen. The intent
     * is returned so its extras can be checked and it can be opened with openList.
     */
    private fun startedList(): Intent {
        val intent = nextStartedActivity()!!
        assertEquals(ArticlesListActivity::class.java.name, intent.component!!.className)
        return intent
    }

    /**
     * The list is opened with exactly the extras of the intent, such as TYPE, CATEGORY_ID,
     * AUTHOR_ID, KEYWORD or FAVOURITES.
     */
    private fun openList(intent: Intent) = Robolectric.buildActivity(ArticlesListActivity::class.java, intent).setup()

    /**
     * The article to show is chosen only by the ARTICLE_ID extra.
     */
    private fun openArticle(id: Int): ActivityController<ArticleViewActivity> {
        val article = Robolectric.buildActivity(ArticleViewActivity::class.java,
            Intent(app, ArticleViewActivity::class.java).putExtra("ARTICLE_ID", id)).setup()
        // The like counter only exists once the article's views are built, so its presence marks
        // the article as loaded.
        waitFor("article $id") { article.get().findViewById<View?>(R.id.view_article_view_like_text) != null }
        return article
    }

    /** What the stub server answers now: a GET, or a POST of the body. */
    private fun server(path: String, body: String? = null): JSONObject {
        // The request goes straight to the server, not through the app, so it shows the server's
        // own state.
        val connection = URL("https://api.reader.example$path").openConnection() as HttpURLConnection
        // With a body, doOutput is set and the body is written, which makes HttpURLConnection send
        // a POST. Without one it sends a GET.
        body?.let { b -> connection.doOutput = true; connection.outputStream.use { it.write(b.toByteArray()) } }
        // The whole answer is parsed as one JSON object. Anything else throws.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /**
     * For example, id 3 posts {"id": 3} to /articles/get and returns that answer's "article"
     * object.
     */
    private fun serverArticle(id: Int) = server("/articles/get", "{\"id\": $id}").getJSONObject("article")

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The action runs through the article toolbar's menu, as a tap on that item would. Idling the
     * looper lets its effects show before the next step.
     */
    private fun clickMenu(activity: Activity, id: Int) {
        val menu = activity.findViewById<Toolbar>(R.id.view_article_view_tool_bar).menu
        menu.performIdentifierAction(id, 0)
        ShadowLooper.idleMainLooper()
    }

    /**
     * The favourite is committed before the launch screen opens, so the favourites tab has one
     * entry to show. Its fields are separated by "~~".
     */
    @Test
    fun articlesTabShowsSevenTabsEachFilledFromTheApi() {
        prefs.edit().putStringSet("FavouriteArticles", setOf("1~~$temple~~The Big Temple~~thumb_1.png")).commit()
        val (_, fragment) = articlesTab()
        val tabs = fragment.requireView().findViewById<TabLayout>(R.id.article_home_tab_layout)
        assertEquals(listOf("Home", "Trending", "New", "Favourites", "Categories", "Authors", "Tags"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val home = rowsOf(fragment.page(0).requireView().findViewById(R.id.articles_home_fragment_list), 8)
        assertEquals(listOf("பண்பாடு", "உடல்நலம்", "அறிவியல்", "சிறுதானியங்களின் நன்மைகள்"), titles(home).take(4))
        // Trending is compared with the server's own list at the time of the test rather than with
        // fixed titles, because view counts can change between tests.
        val mostViewed = server("/articles/trending").getJSONArray("articles")
        val trending = rowsOf(fragment.page(1).requireView().findViewById(R.id.articles_home_fragment_list), 10)
        assertEquals((0 until 10).map { mostViewed.getJSONObject(it).getString("title") }, titles(trending))
        val latest = rowsOf(fragment.page(2).requireView().findViewById(R.id.articles_home_fragment_list), 10)
        assertEquals(listOf("சிறுதானியங்களின் நன்மைகள்", "ஆடிப்பெருக்கு", "கல்லணை"), titles(latest).take(3))
        val favourites = rowsOf(fragment.page(3).requireView().findViewById(R.id.articles_favourites_list), 1)
        // The one favourite row shows the two titles stored in the seeded preference entry.
        assertEquals(listOf(temple, "The Big Temple"), texts(favourites))
        // Only the wait for three category rows is checked here. Their contents are left to the
        // list tests.
        rowsOf(fragment.page(4).requireView().findViewById(R.id.fragment_articles_categories_list), 3)
        val authors = rowsOf(fragment.page(5).requireView().findViewById(R.id.fragment_articles_authors_list), 3)
        assertEquals(listOf("கவிதா ராமன்", "எழுத்தாளர்"), texts(authors.getChildAt(0)))
        // The Tags page lays its tags out as rows of views inside a LinearLayout, not as a
        // RecyclerView. The test therefore waits for children instead of adapter items.
        val tags = fragment.page(6).requireView().findViewById<LinearLayout>(R.id.article_view_root_layout)
        waitFor("the tags") { tags.childCount > 0 }
        assertEquals(listOf("பக்தி", "வரலாறு", "கட்டிடக்கலை", "இலக்கியம்", "உணவு"), texts(tags))
    }

    /**
     * The TYPE values checked here mark the kind of list: 6 for a tag, 7 for a category, 9 for an
     * author and 8 for a keyword. A tag passes its id in CATEGORY_ID.
     */
    @Test
    fun tagCategoryAuthorAndKeywordOpenTheirLists() {
        val (launch, fragment) = articlesTab()
        val tags = fragment.page(6).requireView().findViewById<LinearLayout>(R.id.article_view_root_layout)
        waitFor("the tags") { tags.childCount > 0 }
        // Taps the first tag of the first row. It opens the list for tag 1.
        tags.findViewById<View>(R.id.view_article_tag1_txt).performClick()
        val byTag = startedList()
        assertEquals(listOf(6, 1), listOf(byTag.getIntExtra("TYPE", 0), byTag.getIntExtra("CATEGORY_ID", 0)))
        // The second category row opens category 2.
        rowsOf(fragment.page(4).requireView().findViewById(R.id.fragment_articles_categories_list), 3).getChildAt(1).performClick()
        val byCategory = startedList()
        assertEquals(listOf(7, 2), listOf(byCategory.getIntExtra("TYPE", 0), byCategory.getIntExtra("CATEGORY_ID", 0)))
        rowsOf(fragment.page(5).requireView().findViewById(R.id.fragment_articles_authors_list), 3).getChildAt(0).performClick()
        val byAuthor = startedList()
        assertEquals(listOf(9, 1), listOf(byAuthor.getIntExtra("TYPE", 0), byAuthor.getIntExtra("AUTHOR_ID", 0)))
        search(fragment.page(2), "கோயில்")
        val byKeyword = startedList()
        assertEquals(8, byKeyword.getIntExtra("TYPE", 0))
        assertEquals("கோயில்", byKeyword.getStringExtra("KEYWORD"))
        // The keyword list's start is answered with RESULT_OK, as if that list had closed. The
        // launch screen then receives it as an activity result.
        shadowOf(launch.get()).receiveResult(byKeyword, Activity.RESULT_OK, null)

        // Each list must show its articles in this order. For example, the list for tag 1 holds
        // articles 1, 4, 5, 11 and 13, and their titles are looked up with titleOf.
        for ((intent, ids) in listOf(byTag to listOf(1, 4, 5, 11, 13), byCategory to listOf(14),
                byAuthor to listOf(2, 3, 6, 9, 11), byKeyword to listOf(1, 5))) {
            val list = openList(intent).get().findViewById<RecyclerView>(R.id.articles_home_list)
            assertEquals(ids.map { titleOf(it) }, titles(rowsOf(list, ids.size)))
        }
    }

    /**
     * A home row opens a category list with TYPE 13, which pages its results 10 at a time up to
     * the server's total of 13.
     */
    @Test
    fun listLoadsTheNextPageNearItsEndUpToTheTotalAndAnEmptyResultCloses() {
        val (_, fragment) = articlesTab()
        rowsOf(fragment.page(0).requireView().findViewById(R.id.articles_home_fragment_list), 8).getChildAt(0).performClick()
        val byCategory = startedList()
        assertEquals(listOf(13, 1), listOf(byCategory.getIntExtra("TYPE", 0), byCategory.getIntExtra("CATEGORY_ID", 0)))
        // The first page arrives while the screen is paused, and shows on return.
        val screen = openList(byCategory).pause()
        val list = screen.get().findViewById<RecyclerView>(R.id.articles_home_list)
        // Exactly 10 items means only the first page was loaded while the list was not near its
        // end.
        waitFor("the first page, no more while the end is far") { list.adapter?.itemCount == 10 }
        screen.resume()
        assertEquals(View.VISIBLE, list.visibility)
        val inserted = mutableListOf<Pair<Int, Int>>()
        // The observer records every insertion from here on, so the order of the loading row and
        // the new page can be checked.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart to itemCount }
        })
        // Scrolling 5000 px brings the end of the 10 rows into view, which makes the list ask for
        // the next page.
        list.scrollBy(0, 5000)
        waitFor("the next page") { list.adapter?.itemCount == 13 }
        // The loading row at 10, then the page's three rows in its place.
        assertEquals(listOf(10 to 1, 10 to 3), inserted)
        // A second trip to the end, followed by a short real-time wait and an idle, must add
        // nothing. The list already holds all 13 of the total, and no empty notice may appear.
        list.scrollBy(0, -5000)
        list.scrollBy(0, 5000)
        Thread.sleep(300); ShadowLooper.idleMainLooper()
        assertEquals(13, list.adapter!!.itemCount)
        assertNotEquals("No Articles Found", shownAlertMessage())

        // The keyword "zzzzz" matches no article, so the server returns an empty result.
        val empty = openList(Intent(app, ArticlesListActivity::class.java).putExtra("TYPE", 8).putExtra("KEYWORD", "zzzzz"))
        waitFor("the notice") { shownAlertMessage() == "No Articles Found" }
        // Confirming the notice closes the list screen, which isFinishing shows.
        pressAlertButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(empty.get().isFinishing)
    }

    @Test
    fun articleShowsItsBlocksTagsAndCounts() {
        // The counts are read before the screen opens, because opening the article may add a view
        // to the server's count.
        val before = serverArticle(1)
        // The article arrives while its screen is paused, and shows on return.
        val screen = Robolectric.buildActivity(ArticleViewActivity::class.java,
            Intent(app, ArticleViewActivity::class.java).putExtra("ARTICLE_ID", 1)).setup().pause()
        waitFor("article 1") { screen.get().findViewById<View?>(R.id.view_article_view_like_text) != null }
        val article = screen.resume().get()
        val root = article.findViewById<LinearLayout>(R.id.article_view_root_layout)
        // The first twelve texts follow the article's order: the title, the author and the date,
        // then the blocks (headings, paragraphs, a quote and an image caption), then the three
        // tags.
        assertEquals(listOf(temple, "சுரேஷ் பாண்டியன்", "15/01/2024", "அறிமுகம்", "தஞ்சாவூரில் உள்ள பெரிய கோயில் ஆயிரம் ஆண்டுகளுக்கு முன் கட்டப்பட்டது.",
            "\"கல்லிலே கலைவண்ணம் கண்டான்.\"", "பெரிய கோயில் விமானம்", "சிறப்புகள்", "இராசராச சோழன் இதைக் கட்டுவித்தான்.",
            "பக்தி", "வரலாறு", "கட்டிடக்கலை"), texts(root).take(12))
        // The banner under the title, then the two images among the blocks.
        val images = (0 until root.childCount).mapNotNull { root.getChildAt(it).findViewById<ImageView?>(R.id.view_article_view_image_img)?.let { img -> it to img } }
        assertEquals(listOf(1, 6, 9), images.map { it.first })
        // The images load after the text, so the test waits until every one has a drawable.
        waitFor("the images") { images.all { it.second.drawable != null } }
        assertEquals(before.getInt("likes").toString(), article.text(R.id.view_article_view_like_text))
        assertEquals(before.getInt("dislikes").toString(), article.text(R.id.view_article_view_dislike_text))
        // Opening the article counts at most one view. The shown count is therefore the earlier
        // server count or one more.
        assertTrue(article.text(R.id.view_article_view_count_txt).toInt() - before.getInt("viewed") in 0..1)
    }

    @Test
    fun likeAndDislikeCountOnceAndRefuseASecondVote() {
        // Article 3 is liked first and article 4 is disliked first. After that, both buttons are
        // tried again on the same article.
        for ((id, first, second) in listOf(Triple(3, R.id.view_article_view_like_btn, R.id.view_article_view_dislike_btn),
                Triple(4, R.id.view_article_view_dislike_btn, R.id.view_article_view_like_btn))) {
            val field = if (id == 3) "likes" else "dislikes"
            val count = if (id == 3) R.id.view_article_view_like_text else R.id.view_article_view_dislike_text
            // The server's data holds no count of either vote: the first vote counts from none.
            val before = serverArticle(id).optInt(field)
            val article = openArticle(id).get()
            article.findViewById<View>(first).performClick()
            // The count on screen goes up right after the tap, before the server's count is
            // checked.
            assertEquals("${before + 1}", article.text(count))
            // The server's count is polled until the vote has reached it.
            waitFor("the server's count") { serverArticle(id).optInt(field) == before + 1 }
            // The refusal names the first vote, whichever button is tapped second.
            val refusal = if (id == 3) "You have already liked this article" else "You have already disliked this article"
            for (button in listOf(first, second)) {
                article.findViewById<View>(button).performClick()
                assertEquals(refusal, shownAlertMessage())
                pressAlertButton(AlertDialog.BUTTON_POSITIVE)
            }
            assertEquals("${before + 1}", article.text(count))
            // The short real-time wait gives any late second vote time to reach the server before
            // its count is checked once more.
            Thread.sleep(300)
            assertEquals(before + 1, serverArticle(id).getInt(field))
        }
    }

    /**
     * The favourites list is held across the whole test. Only the launch screen's lifecycle is
     * cycled, and the same view is read again each time.
     */
    @Test
    fun favouriteToggleAndTextSizes() {
        val (launch, fragment) = articlesTab()
        val favourites = fragment.page(3).requireView().findViewById<RecyclerView>(R.id.articles_favourites_list)
        assertEquals(listOf<String>(), texts(favourites))
        val article = openArticle(1).get()
        // The menu item toggles article 1 in and out of the favourites. Here it adds the article.
        clickMenu(article, R.id.menu_article_view_favourites)
        // The launch screen is taken through stop and restart before the favourites list is read
        // again.
        launch.pause().stop().restart().resume()
        assertEquals(listOf(temple), texts(rowsOf(favourites, 1)).take(1))
        // FAVOURITES=true opens the list screen on the stored favourites instead of a server
        // query.
        val list = openList(Intent(app, ArticlesListActivity::class.java).putExtra("FAVOURITES", true)).get()
        assertEquals(listOf(temple), titles(rowsOf(list.findViewById(R.id.articles_home_list), 1)))
        // A second tap on the same item removes the favourite again, and the list is empty after
        // the next restart.
        clickMenu(article, R.id.menu_article_view_favourites)
        launch.pause().stop().restart().resume()
        assertEquals(listOf<String>(), texts(favourites))

        val root = article.findViewById<LinearLayout>(R.id.article_view_root_layout)
        val blocks = root.childCount
        // Dividing the text size in pixels by scaledDensity gives it in sp, so the steps compare
        // as 2, 4 and so on whatever the display.
        val size = { article.findViewById<TextView>(R.id.view_article_view_paragraph_txt).textSize / article.resources.displayMetrics.scaledDensity }
        val base = size()
        // Five taps step the paragraph size to +2, +4, -4, -2 and then 0 sp from where it began.
        // The fifth tap brings it back to the start of the cycle.
        assertEquals(listOf(2f, 4f, -4f, -2f, 0f), (1..5).map {
            clickMenu(article, R.id.menu_article_view_text_size)
            size() - base
        })
        // Changing the text size must not rebuild the blocks or add any.
        assertEquals(blocks, root.childCount)
    }

    @Test
    fun shareRelatedAuthorAndTagOpenTheirTargets() {
        val article = openArticle(1).get()
        article.findViewById<View>(R.id.view_article_view_share_img).performClick()
        val chooser = nextStartedActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the article's share address, with the article id as its query value.
        assertEquals("https://api.reader.example/articles-share/view?id=1", send.getStringExtra(Intent.EXTRA_TEXT))

        val related = article.findViewById<RecyclerView>(R.id.view_article_view_related_rv)
        waitFor("the related cards") { related.childCount > 0 }
        // The first related card for article 1 is article 5. It opens article 5's screen with
        // ARTICLE_ID 5.
        assertEquals(titleOf(5), texts(related.getChildAt(0)).first())
        related.getChildAt(0).performClick()
        val opened = nextStartedActivity()!!
        assertEquals(ArticleViewActivity::class.java.name, opened.component!!.className)
        assertEquals(5, opened.getIntExtra("ARTICLE_ID", 0))

        // The author block opens the author's list, with TYPE 9 and AUTHOR_ID 2 for article 1.
        article.findViewById<View>(R.id.view_author_layout).performClick()
        val byAuthor = startedList()
        assertEquals(listOf(9, 2), listOf(byAuthor.getIntExtra("TYPE", 0), byAuthor.getIntExtra("AUTHOR_ID", 0)))
        val root = article.findViewById<LinearLayout>(R.id.article_view_root_layout)
        // The article's tags sit in a row among the root's children. The row found is the first
        // child that holds a second tag.
        val tag = (0 until root.childCount).map { root.getChildAt(it).findViewById<TextView?>(R.id.view_article_tag2_txt) }.first { it != null }!!
        assertEquals("வரலாறு", tag.text.toString())
        tag.performClick()
        val byTag = startedList()
        assertEquals(listOf(6, 2), listOf(byTag.getIntExtra("TYPE", 0), byTag.getIntExtra("CATEGORY_ID", 0)))
    }
}
