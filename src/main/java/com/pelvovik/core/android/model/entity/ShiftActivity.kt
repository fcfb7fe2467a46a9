/*
 * The kinds of shift activity: the start and end of a shift, and of breaks.
 */
package com.pelvovik.core.android.model.entity

class ShiftActivity {
    enum class ActivityType {
        START_SHIFT, START_BREAK, END_BREAK, END_SHIFT
    }
}
