/*
 * Edit-list callback that passes the builder's onEdit the activity and a default-constructed
 * Option.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

class OptionAddEdit(private val builder: EditListActivity.Builder<TaskItem.Evidence.Option>): (EditListActivity) -> Unit {
    override fun invoke(it: EditListActivity) = builder.onEdit(it, TaskItem.Evidence.Option())
}
