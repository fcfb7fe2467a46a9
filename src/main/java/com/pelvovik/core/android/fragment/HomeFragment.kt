/*
 * Remembers the last item passed to showItemOnMap and draws it whenever a view exists. A call made
 * before the view is created only stores the item, and onViewCreated draws it later.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.extensions.mapIconImageResource

/**
 * The home tab: the item last sent to the map, by name, point and map icon. A map SDK is a
 * renderer and is not part of this build, so the item is shown without a map.
 */
class HomeFragment : SRBaseFragment() {
    private var item: TaskItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showItem()
    }

    fun showItemOnMap(item: TaskItem) {
        this.item = item
        showItem()
    }

    private fun showItem() {
        // Without a view or an item there is nothing to draw yet.
        val view = view ?: return
        val item = item ?: return
        val point = item.getPoint()
        view.findViewById<TextView>(R.id.titleTextView).text = item.name
        view.findViewById<TextView>(R.id.subtitleTextView).text =
            if (item.hasLocation()) getString(R.string.map_point, point.latitude, point.longitude) else getString(R.string.map_no_location)
        // A null category is passed on as an empty string.
        view.findViewById<ImageView>(R.id.imageView).setImageResource(mapIconImageResource(true, item.taskCategory.orEmpty()))
    }
}
