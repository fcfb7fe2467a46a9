/*
 * One visitor's stay at a site: the pass, the visitor, the access and exit times, who signed it
 * in, and notes.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

data class Visit(
    val id: String? = null,
    val securityCompanyId: String? = null,
    val siteId: String? = null,
    val siteName: String? = null,
    val passId: String? = null,
    val visitor: Visitor? = null,
    val accessTime: Date? = null,
    val exitTime: Date? = null,
    val signedInBy: String? = null,
    val notes: String? = null,
)
