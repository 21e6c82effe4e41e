/*
 * Backs an expandable list with one group per section of bookMeta and one child per chapter entry.
 * The current chapter is held as 1-based section and chapter ids and compared with 0-based
 * positions. The setters only store the new ids, so rows change only after the caller refreshes
 * the list.
 */
package com.sylanix.apps.tamil.Siddha.history.view

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.sylanix.apps.tamil.Siddha.history.R
import com.sylanix.apps.tamil.Siddha.history.data.BookMeta

/**
 * The reader's drawer: a group per section with its chapter titles; the chapter being read is
 * shown bold in the accent colour.
 */
class NavMenuAdapter(
    private val activity: Activity,
    private val bookMeta: BookMeta,
    private var sectionId: Int,
    private var chapterId: Int
) : BaseExpandableListAdapter() {

    /**
     * Stores the id without redrawing; a caller that wants the rows updated must refresh the list.
     */
    fun setSectionId(sectionId: Int) {
        this.sectionId = sectionId
    }

    fun setChapterId(chapterId: Int) {
        this.chapterId = chapterId
    }

    override fun getGroupCount() = bookMeta.sections.size

    override fun getChildrenCount(groupPosition: Int) = bookMeta.sections[groupPosition].chapters.size

    override fun getGroup(groupPosition: Int): Any = bookMeta.sections[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any = bookMeta.sections[groupPosition].chapters[childPosition]

    /**
     * Ids are plain positions, which is why hasStableIds is false.
     */
    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // Recycled views are reused, and the group layout's root must be a TextView.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.nav_menu_group_item, parent, false)
        (view as TextView).text = bookMeta.sections[groupPosition].title
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = (convertView ?: activity.layoutInflater.inflate(R.layout.nav_menu_child_item, parent, false)) as TextView
        // With sectionId 2 and chapterId 3, the match is group 1, child 2.
        val current = groupPosition + 1 == sectionId && childPosition + 1 == chapterId
        view.text = bookMeta.sections[groupPosition].chapters[childPosition]
        // Both the typeface and the colour are set in every case, because a recycled view may
        // still carry the previous row's highlight.
        view.setTypeface(null, if (current) Typeface.BOLD else Typeface.NORMAL)
        view.setTextColor(activity.getColor(if (current) R.color.colorAccent else R.color.colorBlack))
        return view
    }
}
