/*
 * A user's shift; startTime defaults to the moment the object is constructed.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

data class Shift(
    val id: String? = null,
    val userId: String? = null,
    val startTime: Date = Date(),
    val lastActivityType: ShiftActivity.ActivityType? = null,
)
