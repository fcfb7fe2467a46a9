/*
 * View helpers for showing or hiding views, dismissing the soft keyboard and loading images with
 * Glide.
 */
package com.pelvovik.core.android.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pelvovik.core.android.R

fun View.visibleOrGone(how: Boolean) {
    // GONE removes the view from layout, so its siblings take its space.
    visibility = if (how) View.VISIBLE else View.GONE
}

/**
 * Unlike visibleOrGone, the view keeps its space while hidden.
 */
fun View.visibleOrNot(how: Boolean) {
    visibility = if (how) View.VISIBLE else View.INVISIBLE
}

fun TextView.setTextOrGone(string: String?) {
    text = string
    // Null and "" both hide the view, so an empty label takes no space.
    visibleOrGone(!string.isNullOrEmpty())
}

fun Activity.hideSoftKeyboard() {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(window.decorView.windowToken, 0)
}

/**
 * Loads the url into the view, tied to the activity's lifecycle when one is given; the placeholder
 * shows while loading and for a null url.
 */
fun ImageView.glideBind(url: String?, activity: Activity? = null, placeholder: Int = R.drawable.placeholder_image) {
    (if (activity != null) Glide.with(activity) else Glide.with(this))
        .load(url)
        .placeholder(placeholder)
        .into(this)
}
