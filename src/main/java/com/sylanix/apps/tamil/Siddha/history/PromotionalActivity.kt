/*
 * A screen that fetches a promo JSON once when it is created. It flattens the JSON's sections into
 * one list, where each section's title entry comes just before that section's apps, and shows the
 * list in a RecyclerView with two row layouts. A failed request, a status other than 200, or a
 * body that is not an object shows a message whose OK closes the screen. The view holders receive
 * this activity, which implements the promo delegate whose promoClicked opens the app's store
 * page.
 */
package com.sylanix.apps.tamil.Siddha.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.Siddha.history.delegates.LaunchPromoDelegate
import com.sylanix.apps.tamil.Siddha.history.fragments.CategoryFragment

/**
 * Our other apps, by section, from the promo file; a tap opens the app's store page.
 */
class PromotionalActivity : AppCompatActivity(), LaunchPromoDelegate {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotional)
        // The callback arrives on the main thread, so the list can be built and attached to its
        // view directly inside it.
        httpGetJSON("https://cdn.example/samayal/promo_samayal.json") { success, status, json, _ ->
            if (!success || status != 200 || json == null) {
                showMessage("Sorry!", "Please check your internet connection!") { finish() }
                return@httpGetJSON
            }
            val apps = mutableListOf<CategoryFragment.AppDataPromo>()
            val sections = json.getJSONArray("sections")
            for (i in 0 until sections.length()) {
                val section = sections.getJSONObject(i)
                // The title entry is added before its apps, so a list position maps straight to a
                // row, whether that row is a title or an app.
                apps.add(CategoryFragment.AppDataPromo().apply { setSection(section.getString("title")) })
                val sectionApps = section.getJSONArray("apps")
                for (j in 0 until sectionApps.length()) {
                    apps.add(CategoryFragment.AppDataPromo().apply { setApp(sectionApps.getJSONObject(j)) })
                }
            }
            showApps(apps)
        }
    }

    private fun showApps(apps: List<CategoryFragment.AppDataPromo>) {
        findViewById<RecyclerView>(R.id.promotional_list).adapter =
            object : RecyclerView.Adapter<CategoryFragment.AppPromoViewHolder>() {
                // View type 0 is an app row and 1 is a section title. onCreateViewHolder picks the
                // layout and tells the holder by the same numbers.
                override fun getItemViewType(position: Int) = if (apps[position].isApp) 0 else 1

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CategoryFragment.AppPromoViewHolder(
                    LayoutInflater.from(this@PromotionalActivity).inflate(
                        if (viewType == 0) R.layout.fragment_promo_app else R.layout.fragment_promo_title, parent, false
                    ), viewType, this@PromotionalActivity, this@PromotionalActivity, apps
                )

                // Each holder binds from the shared flat list, which does not change once the
                // adapter is set.
                override fun onBindViewHolder(holder: CategoryFragment.AppPromoViewHolder, position: Int) =
                    holder.setAppData(apps[position], this@PromotionalActivity)

                override fun getItemCount() = apps.size
            }
    }

    override fun promoClicked(appId: String) = openPlayStore(this, appId)
}
