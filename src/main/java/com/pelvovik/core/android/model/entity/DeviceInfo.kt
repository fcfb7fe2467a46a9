/*
 * A device's id and name, stored locally and sent when the device is registered.
 */
package com.pelvovik.core.android.model.entity

data class DeviceInfo(
    val id: String? = null,
    val name: String? = null,
)
