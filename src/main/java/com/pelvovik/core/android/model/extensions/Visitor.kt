package com.pelvovik.core.android.model.extensions

import android.content.Context
import com.pelvovik.core.android.R

/**
 * The label of a visitor type: VISITOR and SECURITY have their own, any other type shows as itself.
 */
fun Context.visitorStringResource(type: String) = when (type) {
    "VISITOR" -> getString(R.string.visitor_type_visitor)
    "SECURITY" -> getString(R.string.visitor_type_security)
    else -> type
}
