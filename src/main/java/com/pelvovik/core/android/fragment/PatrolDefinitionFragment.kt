/*
 * Shows the patrol definitions from PatrolManager in a list whose first row is a placeholder for
 * creating a new one. onUpdatedPatrolDefinitions rebuilds the list on every resume and on every
 * patrolDefsUpdated event. It also rebuilds it on search changes and when the filter activity
 * returns a new filter. The inner adapter draws the rows using the fragment's string resources.
 * Clicking any row, including the placeholder, opens the edit activity with that row's definition.
 */
package com.pelvovik.core.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.PatrolDefinitionEditActivity
import com.pelvovik.core.android.activity.PatrolDefinitionFilterActivity
import com.pelvovik.core.android.helper.PatrolDefinitionFilter
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.glideBind
import de.hdodenhof.circleimageview.CircleImageView

class PatrolDefinitionFragment : ListFragment() {

    private lateinit var patrolDefAdapter: PatrolDefinitionAdapter
    private val patrolManager = PatrolManager.getInstance()
    private val taskManager = TaskManager.getInstance()
    private var filter = PatrolDefinitionFilter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.patrol_def_title))
        // One special row, matching the placeholder that onUpdatedPatrolDefinitions puts at index
        // 0.
        specialItems = 1
        patrolDefAdapter = PatrolDefinitionAdapter()
        setAdapter(patrolDefAdapter)
        refreshPolicy = RefreshPolicy.ON_RESUME_ALWAYS
        // The subscription is kept until onDestroy through SRBaseFragment's untilDestroy.
        patrolManager.patrolDefsUpdated.subscribeUI { onUpdatedPatrolDefinitions() }.untilDestroy()
    }

    override fun onResume() {
        super.onResume()
        onUpdatedPatrolDefinitions()
    }

    private fun onUpdatedPatrolDefinitions() {
        // The empty definition fills index 0, which getView draws as the new-definition row. The
        // stored filter is applied first, then the search text.
        patrolDefAdapter.patrolDefs = listOf(patrolManager.emptyPatrolDef()) +
                filter.filter(patrolManager.allPatrolDefinitions).filter { it.matches(getSearch()) }
        notifyDataSetChanged()
    }

    override fun filterChange() {
        PatrolDefinitionFilterActivity.Builder().apply {
            patrolDefinitionFilter = filter
            // The selected filter replaces the current one and the list is rebuilt at once.
            onSelect = { filter = it; onUpdatedPatrolDefinitions() }
        }.startFrom(this)
    }

    override fun searchChange() = onUpdatedPatrolDefinitions()

    override fun getFilterCount() = filter.count()

    override fun itemClicked(item: Any?) {
        PatrolDefinitionEditActivity.Builder().apply {
            // The return exits itemClicked, so a null or non-definition item starts nothing. The
            // placeholder row holds an empty definition, so clicking it opens the editor with that
            // definition.
            patrolDef = item as? PatrolDefinition ?: return
        }.startFrom(this)
    }

    override fun freshDataNeeded() {
        patrolManager.requestPatrolDefinitions()
        taskManager.refreshTasks()
    }

    private inner class PatrolDefinitionAdapter : BaseAdapter() {
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var patrolDefs = emptyList<PatrolDefinition>()
        override fun getCount() = patrolDefs.size

        /**
         * Null for positions outside the list.
         */
        override fun getItem(position: Int) = patrolDefs.getOrNull(position)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Position 0 always gets the new-item layout, whatever it holds, and each call
            // inflates a fresh view.
            val layoutId = if (position == 0) R.layout.list_item_new else R.layout.list_item_patrol_definition
            val view = inflater.inflate(layoutId, parent, false)

            if (position == 0) {
                view.findViewById<TextView>(R.id.titleTextView).text = getString(R.string.new_patrol_def_title)
            } else {
                getItem(position)?.let {
                    view.findViewById<CircleImageView>(R.id.imageView).glideBind(it.imageUrl, null, R.drawable.placeholder_image)
                    view.findViewById<TextView>(R.id.titleTextView).text = it.definitionName
                    // Locations whose checkpoint sequence is set and neither 0 nor 1, plus the first location
                    val numberOfCheckpoints = (it.locations?.count { loc ->
                        loc.checkPointSequence != 0 && loc.checkPointSequence != null && loc.checkPointSequence != 1
                    } ?: 0) + (if (it.firstLocation == null) 0 else 1)
                    val siteId = it.site?.siteId?.let { id -> " | $id" } ?: ""
                    val siteDesc = it.site?.name?.let { name -> " - $name" } ?: ""

                    // Example: with location sequences null, 0, 1, 2 and 3 and a first location
                    // set, the count is 2 + 1 = 3. With site ID 7 and name North, the label is
                    // followed by " | 7 - North", and either part is dropped when null.
                    view.findViewById<TextView>(R.id.subtitleTextView).text =
                            getString(R.string.checkpoints_and_count_label, numberOfCheckpoints) + siteId + siteDesc
                }
            }
            return view
        }

        override fun getItemId(position: Int) = position.toLong()

    }
}
