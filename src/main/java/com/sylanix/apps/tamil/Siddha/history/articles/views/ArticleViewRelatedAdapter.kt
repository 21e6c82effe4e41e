/*
 * Shows a JSONArray of related articles as cards. Each bound row reads the object at its position
 * for a title and a thumbnail path, and the shared ImageLoader loads the thumbnail from a fixed
 * image base. A tap reads the id of the object at the holder's current position and passes it to
 * ArticleViewRelatedDelegate. The array is only read, so its length is the item count.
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
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.articles.delegates.ArticleViewRelatedDelegate
import org.json.JSONArray

/**
 * The related articles' cards (thumbnail, title); a tap hands on the article's id.
 */
class ArticleViewRelatedAdapter(
    private val context: Context,
    private val relevance: JSONArray,
    private val delegate: ArticleViewRelatedDelegate
) : RecyclerView.Adapter<ArticleViewRelatedAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The ImageLoader is one shared instance and is set up here only if nothing has set it up yet,
     * so whichever adapter is created first supplies the configuration.
     */
    private val imageLoader = ImageLoader.getInstance().apply {
        if (!isInited) init(ImageLoaderConfiguration.Builder(context).build())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(context).inflate(R.layout.view_article_related_item, parent, false))
        // The listener is set once per holder and reads adapterPosition at tap time, so a recycled
        // holder reports the row it shows now, not the row it was created for.
        holder.itemView.setOnClickListener {
            delegate.articleClicked(relevance.getJSONObject(holder.adapterPosition).getInt("id"))
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val article = relevance.getJSONObject(position)
        // optString gives an empty string for a missing key, so a row without a thumbnail_url asks
        // for the bare base path.
        holder.itemView.findViewById<TextView>(R.id.view_article_related_title_txt).text = article.optString("title")
        imageLoader.displayImage("https://cdn.reader.example/articles/ta/" + article.optString("thumbnail_url"),
            holder.itemView.findViewById<ImageView>(R.id.view_article_related_img))
    }

    override fun getItemCount() = relevance.length()
}
