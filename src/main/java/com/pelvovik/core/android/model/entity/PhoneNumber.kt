/*
 * A phone number split into country, dial prefix and number.
 */
package com.pelvovik.core.android.model.entity

data class PhoneNumber(
    val country: String? = null,
    val prefix: String? = null,
    val number: String? = null,
) {
    /**
     * The factory leaves country null, and a prefix alone or a number alone still gives a
     * PhoneNumber.
     */
    companion object {
        /**
         * Null when both parts are missing.
         */
        fun fromPrefixAndNumber(prefix: String?, number: String?) =
            if (prefix == null && number == null) null else PhoneNumber(null, prefix, number)
    }
}
