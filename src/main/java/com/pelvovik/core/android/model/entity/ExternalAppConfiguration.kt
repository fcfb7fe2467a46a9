/*
 * Reads feature flags by position; allowAttendanceTracking reads the first, so at least one flag
 * must be given.
 */
package com.pelvovik.core.android.model.entity

/**
 * Feature switches of an app, given in a fixed order. Only the ones read by the code are named.
 */
class ExternalAppConfiguration(private vararg val flags: Boolean) {
    val allowAttendanceTracking get() = flags[0]
}
