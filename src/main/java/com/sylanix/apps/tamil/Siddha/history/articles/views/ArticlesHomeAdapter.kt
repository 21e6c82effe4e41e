/*
 * Turns a list of ArticlesData into three kinds of row, where a null entry stands for a row still
 * loading. Rows of type Type11 get the article layout with thumbnail, title and short description,
 * every other type gets a single title, and null gets a loading row. The view type chosen in
 * getItemViewType picks the layout inflated in onCreateViewHolder, and onBindViewHolder checks the
 * row's type again to fill it. A tap sends the row's id, keyword and type to ArticleHomeDelegate.
 */
package com.sylanix.apps.tamil.Siddha.history.articles.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.Siddha.history.ArticleType
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.ReaderApplication
import com.sylanix.apps.tamil.Siddha.history.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.Siddha.history.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.Siddha.history.articles.models.ArticlesData

/**
 * Rows of an articles list: an article (thumbnail, title, short description), a titled row for a
 * category, tag, keyword or author, and a loading row for a null entry. A tap hands the row's id,
 * keyword and type to the delegate.
 */
class ArticlesHomeAdapter(
    app: ReaderApplication,
    private val articles: List<ArticlesData?>,
    private val context: Context,
    private val delegate: ArticleHomeDelegate,
    mediaPlayerDelegate: MediaPlayerDelegate
) : RecyclerView.Adapter<ArticlesHomeAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The shared ImageLoader is set up only if nothing has done so before; this adapter configures
     * it with the application.
     */
    private val imageLoader = ImageLoader.getInstance().apply {
        if (!isInited) init(ImageLoaderConfiguration.Builder(app).build())
    }

    /**
     * A loading row's entry is null, so the safe call yields null and picks LOADING; for example,
     * [Type11 row, tag row, null] gives ARTICLE, TITLED, LOADING.
     */
    override fun getItemViewType(position: Int) = when (articles[position]?.type) {
        null -> LOADING
        ArticleType.Type11 -> ARTICLE
        else -> TITLED
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = when (viewType) {
            LOADING -> R.layout.view_article_loading
            ARTICLE -> R.layout.view_article_home_item
            else -> R.layout.view_article_home_title
        }
        val holder = Holder(LayoutInflater.from(context).inflate(layout, parent, false))
        holder.itemView.setOnClickListener {
            // getOrNull returns null for NO_POSITION (-1), which adapterPosition gives while a row
            // is being removed, and a loading row's null entry also ends here, so such taps do
            // nothing.
            val row = articles.getOrNull(holder.adapterPosition) ?: return@setOnClickListener
            // optInt and optString fill in 0 and an empty string, so a row without an id sends 0
            // and one without a keyword sends an empty string.
            delegate.articleClicked(row.data.optInt("id"), row.data.optString("keyword"), row.type)
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A loading row has nothing to bind.
        val row = articles[position] ?: return
        val view = holder.itemView
        if (row.type == ArticleType.Type11) {
            view.findViewById<TextView>(R.id.view_article_home_item_title_txt).text = row.data.optString("title")
            view.findViewById<TextView>(R.id.view_article_home_item_desc_txt).text = row.data.optString("short_desc")
            imageLoader.displayImage(IMAGE_PATH + row.data.optString("thumbnail_url"),
                view.findViewById<ImageView>(R.id.view_article_home_item_img))
        } else {
            view.findViewById<TextView>(R.id.view_article_home_title_txt).text = row.data.optString("title")
        }
    }

    override fun getItemCount() = articles.size

    private companion object {
        const val LOADING = 0
        const val ARTICLE = 1
        const val TITLED = 2
        const val IMAGE_PATH = "https://cdn.reader.example/articles/ta/"
    }
}
