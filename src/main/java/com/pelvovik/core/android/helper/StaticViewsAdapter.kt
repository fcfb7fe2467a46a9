/*
 * Serves a fixed set of views to a list widget: each layout is inflated once at construction, and
 * the same view instance is returned for its position every time instead of being recycled.
 */
package com.pelvovik.core.android.helper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * An adapter over fixed views, one inflated from each layout.
 */
class StaticViewsAdapter(context: Context, layouts: IntArray) : BaseAdapter() {
    /**
     * Inflated with no parent, so the layout parameters on each XML root are not kept.
     */
    val views: MutableList<View> = layouts.map { LayoutInflater.from(context).inflate(it, null, false) }.toMutableList()

    override fun getCount() = views.size

    override fun getItem(position: Int) = views[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = views[position]

    /**
     * Each view is its own type, so a list never hands one view in for another.
     */
    override fun getViewTypeCount() = maxOf(1, views.size)

    override fun getItemViewType(position: Int) = position
}
