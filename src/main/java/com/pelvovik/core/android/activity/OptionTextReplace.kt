/*
 * Takes edited text and asks the builder to replace the old Option with a copy whose title is that
 * text.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

class OptionTextReplace(private val builder: EditListActivity.Builder<TaskItem.Evidence.Option>, private val activity: EditListActivity, private val old: TaskItem.Evidence.Option): (String) -> Unit {
    override fun invoke(it: String) = builder.replace(activity, old.copy(title = it), old)
}
