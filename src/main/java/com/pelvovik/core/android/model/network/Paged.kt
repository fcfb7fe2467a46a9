/*
 * A page of items with optional meta about its position.
 */
package com.pelvovik.core.android.model.network

/**
 * One page of a paged reply. page counts from 0.
 */
data class Paged<T>(
    val data: List<T>? = null,
    val meta: Meta? = null,
) {
    data class Meta(
        val page: Int = 0,
        val pageSize: Int = 0,
        val totalCount: Int = 0,
    ) {
        /**
         * Page 2 of size 10 with 30 items in total is the last, since (2 + 1) × 10 ≥ 30.
         */
        fun isLastPage() = (page + 1) * pageSize >= totalCount
    }
}
