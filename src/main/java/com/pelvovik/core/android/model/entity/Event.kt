/*
 * An incident report: general holds the description and severity rating, and details holds the
 * attached media items.
 */
package com.pelvovik.core.android.model.entity

data class Event(
    val general: General? = null,
    val details: Details? = null,
) {
    data class General(
        val description: String? = null,
        val severityRating: SeverityRating? = null,
    ) {
        enum class SeverityRating {
            LOW, MEDIUM, HIGH
        }
    }

    data class Details(
        val media: List<MediaItem>? = null,
    ) {
        /**
         * One media attachment: its type, base64 content and url, each nullable.
         */
        data class MediaItem(
            val mediaType: Type? = null,
            val base64: String? = null,
            val url: String? = null,
        ) {
            enum class Type {
                AUDIO, IMAGE, VIDEO
            }
        }
    }
}
