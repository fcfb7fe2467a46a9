/*
 * Builds the schedule summary text from an optional start, finish and duration, using string
 * resources for the window and the minutes.
 */
package com.pelvovik.core.android.util

import android.content.Context
import com.pelvovik.core.android.R
import java.util.Date

object DateUtil {
    /**
     * The schedule window ("from – until", an open end shown as "…") and/or the expected duration
     * in minutes; null when there is neither.
     */
    fun humanWindowAndOrDuration(startAfter: Date?, finishBefore: Date?, expectedDuration: Int?, context: Context): String? {
        val window = if (startAfter == null && finishBefore == null) null else context.getString(
            R.string.schedule_window,
            startAfter?.toHumanLongTimeDateString() ?: "…",
            finishBefore?.toHumanLongTimeDateString() ?: "…"
        )
        val duration = expectedDuration?.let { context.getString(R.string.schedule_duration, it) }
        // E.g. only a 30 minute duration gives the duration text alone; both parts give "window,
        // duration"; neither gives an empty join and so null.
        return listOfNotNull(window, duration).joinToString(", ").ifEmpty { null }
    }
}
