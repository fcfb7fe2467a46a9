/*
 * A business client's id and name, both nullable.
 */
package com.pelvovik.core.android.model.entity

data class BusinessClient(
    val id: String? = null,
    val name: String? = null,
)
