/*
 * A holder with no view of its own. tasks and locations are plain fields read and written by
 * whatever hosts the fragment, and locations is kept keyed by id.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.service.TaskManager

/**
 * Holds the checkpoint tasks and locations of a patrol definition while they are edited.
 */
class PatrolDefinitionLocationDrawFragment : SRBaseFragment() {
    val taskManager: TaskManager = TaskManager.getInstance()
    var tasks = emptyList<TaskItem>()
    var locations = emptyList<PatrolDefinition.PatrolLocation>()

    /**
     * Replaces the location with the same id, or adds it.
     */
    fun updatePatrolLocation(location: PatrolDefinition.PatrolLocation) {
        // The list is rebuilt rather than mutated, and the given location always ends up last.
        locations = locations.filter { it.id != location.id } + location
    }
}
