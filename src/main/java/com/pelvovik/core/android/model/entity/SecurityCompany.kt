/*
 * A security company's id, name and attendance-tracking setting, which is read through
 * hasAttendanceTracking.
 */
package com.pelvovik.core.android.model.entity

data class SecurityCompany(
    val id: String? = null,
    val name: String? = null,
    val attendanceTracking: Boolean? = null,
) {
    /**
     * Only an explicit false turns attendance tracking off.
     */
    fun hasAttendanceTracking() = attendanceTracking != false
}
