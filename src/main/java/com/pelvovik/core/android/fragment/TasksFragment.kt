/*
 * Fills ListFragment's list with TaskManager's tasks, keeping only those that match the current
 * search. The list is recomputed whenever TaskManager announces new tasks and whenever the search
 * text changes. A request for fresh data asks TaskManager to refresh, and a tap sends the task to
 * BaseApplication's map stream.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.extensions.secondarySummaryText
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone

/**
 * The user's tasks from TaskManager, searchable by name. A tap shows the task on the map.
 */
class TasksFragment : ListFragment() {
    private val taskManager = TaskManager.getInstance()
    private var tasks = emptyList<TaskItem>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.tasks_action))
        // This list has no filters, so the filter buttons are hidden.
        filterButtonLayout.visibleOrGone(false)
        setAdapter(TaskAdapter())
        taskManager.tasksUpdated.subscribeUI { onUpdatedTasks() }.untilDestroy()
        onUpdatedTasks()
    }

    private fun onUpdatedTasks() {
        // getSearch is read on each pass, so the filter always uses the current text.
        tasks = taskManager.tasks.filter { it.matches(getSearch()) }
        notifyDataSetChanged()
    }

    override fun searchChange() = onUpdatedTasks()

    override fun freshDataNeeded() = taskManager.refreshTasks()

    override fun itemClicked(item: Any?) {
        // Items that are not tasks are ignored by returning before onNext.
        BaseApplication.instance.itemsToShowOnMap.onNext(item as? TaskItem ?: return)
    }

    private inner class TaskAdapter : BaseAdapter() {
        override fun getCount() = tasks.size

        /**
         * getOrNull makes an out-of-range position give null instead of throwing.
         */
        override fun getItem(position: Int) = tasks.getOrNull(position)

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are recycled, so every field is set on each call, and the badge becomes empty
            // when the task has no status.
            val view = convertView ?: layoutInflater.inflate(R.layout.list_item_visit, parent, false)
            val task = tasks[position]
            view.findViewById<TextView>(R.id.titleTextView).text = task.name
            view.findViewById<TextView>(R.id.subtitleTextView).setTextOrGone(task.secondarySummaryText(requireContext()))
            view.findViewById<TextView>(R.id.subtitleBadgeTextView).text = task.status?.let { getString(it.stringResource()) }
            view.findViewById<ImageView>(R.id.profileImage).setImageResource(task.statusImageResource())
            return view
        }
    }
}
