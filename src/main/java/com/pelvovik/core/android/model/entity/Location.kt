/*
 * Groups location shapes; a Polygon is a nullable list of points.
 */
package com.pelvovik.core.android.model.entity

class Location {
    data class Polygon(
        val points: List<Point>? = null,
    )
}
