/*
 * A time window: start after one date and finish before another.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

data class ScheduleItem(
    val startAfter: Date? = null,
    val finishBefore: Date? = null,
)
