/*
 * A visitor's identity, contact details, vehicle and company, with the photo and identification
 * given as a url or as base64.
 */
package com.pelvovik.core.android.model.entity

data class Visitor(
    val id: String? = null,
    val visitorType: String? = null,
    val vehicleRegistration: String? = null,
    val photoUrl: String? = null,
    val identificationUrl: String? = null,
    val phone: PhoneNumber? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val userId: String? = null,
    val photoBase64: String? = null,
    val identificationBase64: String? = null,
    val company: String? = null,
) {
    /**
     * Joins whichever names are present with a space: a first name alone gives just that name, and
     * neither gives an empty string.
     */
    val displayName get() = listOfNotNull(firstName, lastName).joinToString(" ")
}
