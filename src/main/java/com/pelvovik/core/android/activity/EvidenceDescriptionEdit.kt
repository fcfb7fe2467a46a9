/*
 * Edit-list callback that passes the builder's onEdit the activity and a new Evidence of type
 * DESCRIPTION.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

class EvidenceDescriptionEdit(private val builder: EditListActivity.Builder<TaskItem.Evidence>): (EditListActivity) -> Unit {
    override fun invoke(it: EditListActivity) = builder.onEdit(it, TaskItem.Evidence(type = TaskItem.Evidence.Type.DESCRIPTION))
}
