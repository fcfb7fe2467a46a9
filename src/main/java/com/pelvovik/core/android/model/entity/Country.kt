/*
 * A country's name, code and dial code, as parsed from the bundled list.
 */
package com.pelvovik.core.android.model.entity

data class Country(
    val name: String? = null,
    val code: String? = null,
    val dialCode: String? = null,
)
