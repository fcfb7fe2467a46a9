/*
 * Takes edited text and asks the builder to replace the old Evidence with a copy whose description
 * is that text.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

class ChecklistEvidenceReplace(private val builder: EditListActivity.Builder<TaskItem.Evidence>, private val activity: EditListActivity, private val old: TaskItem.Evidence): (String) -> Unit {
    override fun invoke(it: String) = builder.replace(activity, old.copy(description = it), old)
}
