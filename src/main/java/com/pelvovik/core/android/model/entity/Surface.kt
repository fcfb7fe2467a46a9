/*
 * A named surface with an image url.
 */
package com.pelvovik.core.android.model.entity

data class Surface(
    val id: String? = null,
    val name: String? = null,
    val imageUrl: String? = null,
)
