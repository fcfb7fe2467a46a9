/*
 * A task type's id and name.
 */
package com.pelvovik.core.android.model.entity

data class TaskType(
    val id: String? = null,
    val typeName: String? = null,
)
