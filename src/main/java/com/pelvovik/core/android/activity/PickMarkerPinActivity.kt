/*
 * Shows an image in a PinDrawFragment so the user can place pins, set up from a Builder received
 * through BuiltActivity. The fragment's save action turns each saved Point into a TaskItem kept on
 * the builder. Pressing back closes the screen and passes those tasks to onSuccess.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.PinDrawFragment
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.TaskItem

class PickMarkerPinActivity : BuiltActivity() {

    private lateinit var pinDrawFragment: PinDrawFragment
    private lateinit var builder: Builder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_marker_pin)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        this.builder = superBuilder as Builder
        findViewById<TextView>(R.id.titleTextView).text = builder.title
        pinDrawFragment = supportFragmentManager.findFragmentById(R.id.pinDrawFragment) as PinDrawFragment
        // Without a url the rest of setup is skipped, so shape, locations and the save action are
        // never set, and back keeps the first listener, which only finishes.
        pinDrawFragment.setImage(builder.url ?: return)
        pinDrawFragment.setShape(builder.shape)
        pinDrawFragment.setLocations(builder.locations)
        // Longitude is stored as surfaceV and latitude as surfaceU.
        pinDrawFragment.setSaveAction { builder.tasks = it.map { p -> TaskItem(surfaceV = p.longitude, surfaceU = p.latitude) } }
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
            builder.onSuccess(builder.tasks)
        }
    }

    class Builder : BuiltActivity.BuilderFor(PickMarkerPinActivity::class.java) {
        var draw: Boolean = false
        var url: String? = null
        var title: String? = null
        var tasks: List<TaskItem> = emptyList()
        var shape: String = "marker"
        var locations: List<Point> = emptyList()
        var onSuccess: (List<TaskItem>) -> Unit = {}
    }
}
