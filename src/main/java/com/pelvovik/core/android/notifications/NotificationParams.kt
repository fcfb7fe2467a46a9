/*
 * The title and message of a notification, both optional.
 */
package com.pelvovik.core.android.notifications

data class NotificationParams(
    val title: String? = null,
    val message: String? = null,
)
