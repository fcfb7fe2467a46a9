/*
 * An asset with its current status, a type that carries a category, and its department ids; every
 * field may be null.
 */
package com.pelvovik.core.android.model.entity

data class Asset(
    val id: String? = null,
    val currentStatus: Status? = null,
    val type: Type? = null,
    val departmentIds: List<String>? = null,
) {
    enum class Status {
        AVAILABLE, IN_USE, MAINTENANCE, RETIRED
    }

    data class Type(
        val name: String? = null,
        val category: Category? = null,
    ) {
        enum class Category {
            EQUIPMENT, VEHICLE, KEY
        }
    }
}
