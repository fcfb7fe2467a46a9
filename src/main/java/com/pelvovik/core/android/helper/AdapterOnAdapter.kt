/*
 * Concatenates two BaseAdapters into one: each position below the top adapter's count goes to the
 * top adapter unchanged, and every later position goes to the bottom adapter shifted down by that
 * count. View types are combined the same way, so recycled views from the two sources never share
 * a type.
 */
package com.pelvovik.core.android.helper

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * Shows the items of [topAdapter] followed by the items of [botAdapter] as one list.
 */
class AdapterOnAdapter(private val topAdapter: BaseAdapter, private val botAdapter: BaseAdapter)
    : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val d = position - topAdapter.count
        return when {
            d >= 0      -> botAdapter.getView(d, convertView, parent)
            else        -> topAdapter.getView(position, convertView, parent)
        }
    }

    override fun getItem(position: Int): Any {
        val d = position - topAdapter.count
        return when {
            d >= 0      -> botAdapter.getItem(d)
            else        -> topAdapter.getItem(position)
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return botAdapter.count + topAdapter.count
    }

    override fun getViewTypeCount(): Int {
        return botAdapter.viewTypeCount + topAdapter.viewTypeCount
    }

    override fun getItemViewType(position: Int): Int {
        val topT = topAdapter.viewTypeCount
        val d = position - topAdapter.count
        return when {
            // Bottom types are moved past the top's range, so if the top has 2 types, bottom type
            // 0 becomes 2.
            d >= 0      -> topT + botAdapter.getItemViewType(d)
            else        -> topAdapter.getItemViewType(position)
        }
    }

}
