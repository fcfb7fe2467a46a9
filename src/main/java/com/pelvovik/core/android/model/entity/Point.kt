/*
 * A geographic position, with longitude first and then latitude.
 */
package com.pelvovik.core.android.model.entity

data class Point(
    val longitude: Double? = null,
    val latitude: Double? = null,
)
