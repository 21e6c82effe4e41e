// Serves `import kotlinx.android.synthetic.main.activity_launch.*` without the Kotlin Android
// Extensions plugin: the views of activity_launch that LaunchActivity uses.
package kotlinx.android.synthetic.main.activity_launch

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.Siddha.history.R

/**
 * Each of these getters calls findViewById again on every access and keeps nothing. It can only
 * find a view once the activity's content view holding the activity_launch layout has been set.
 */
val Activity.book_launch_toolbar: Toolbar get() = findViewById(R.id.book_launch_toolbar)
/**
 * The launch screen's views that LaunchActivity reads are looked up by their ids in the
 * activity_launch layout.
 */
val Activity.book_launch_ad_banner: ViewGroup get() = findViewById(R.id.book_launch_ad_banner)
val Activity.launch_loading_layout: RelativeLayout get() = findViewById(R.id.launch_loading_layout)
val Activity.tabLayout: TabLayout get() = findViewById(R.id.tabLayout)
val Activity.book_launch_viewpager: ViewPager2 get() = findViewById(R.id.book_launch_viewpager)
