/*
 * When invoked, copies the task with the builder's current evidence list and the ID of the task
 * type named PATROL_CHECKPOINT_TASK. It then swaps the copy into the fragment's task list in place
 * of the original and links the patrol location to the copy's ID.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.activity.EditListActivity
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.util.addOrReplace

private data class EditEvidenceAction(
        val builder: EditListActivity.Builder<TaskItem.Evidence>,
        val fragment: PatrolDefinitionLocationDrawFragment,
        val task: TaskItem,
        val patrolLoc: PatrolDefinition.PatrolLocation) : () -> Unit {
    override fun invoke() {
        val list = builder.list
        // This is null when no task type has that name.
        val newTask = task.copy(taskTypeID = fragment.taskManager.taskTypes.firstOrNull {
            it.typeName == "PATROL_CHECKPOINT_TASK"
        }?.id, evidence = list)
        fragment.tasks = fragment.tasks.addOrReplace(newTask, task)
        fragment.updatePatrolLocation(patrolLoc.copy(taskItemId = newTask.id))
    }
}
