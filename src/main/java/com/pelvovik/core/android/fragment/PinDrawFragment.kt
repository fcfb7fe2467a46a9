/*
 * Stores pins as fractions of the image's size and turns them into pixel offsets only when
 * drawing, so one list works for any image size. setLocations is the only drawing path: taps,
 * shape changes and each layout pass all call it with the full list, and it rebuilds every pin
 * view. Callers must wait until the view exists, because setImage and setLocations use
 * requireView.
 */
package com.pelvovik.core.android.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.util.glideBind

/**
 * Places pins on an image. A pin's point is its place on the image, from 0 to 1 across
 * (longitude) and down (latitude). Taps add pins; save hands all of them on.
 */
class PinDrawFragment : SRBaseFragment() {
    private var points = emptyList<Point>()
    private var pinImage = R.drawable.icon_task_subsequent_location_marker
    private var saveAction: (List<Point>) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pin_draw, container, false)

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.imageView).setOnTouchListener { image, event ->
            if (event.action == MotionEvent.ACTION_UP && image.width > 0 && image.height > 0) {
                // A tap at x 150, y 50 on a 300x200 image adds Point(0.5, 0.25).
                setLocations(points + Point(event.x.toDouble() / image.width, event.y.toDouble() / image.height))
            }
            // Returning true consumes every touch, so the image gets no other touch handling.
            true
        }
        // Pins set before layout had no size to be placed by, so each layout places them again.
        view.findViewById<ImageView>(R.id.imageView).addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> setLocations(points) }
        // The save action receives the current list, including pins added by taps.
        view.findViewById<Button>(R.id.saveButton).setOnClickListener { saveAction(points) }
    }

    fun setImage(url: String) {
        requireView().findViewById<ImageView>(R.id.imageView).glideBind(url, activity)
    }

    /**
     * "marker" pins are markers, any other shape a circle.
     */
    fun setShape(shape: String) {
        pinImage = if (shape == "marker") R.drawable.icon_task_subsequent_location_marker else R.drawable.icon_light_purple_circle
        setLocations(points)
    }

    fun setLocations(locations: List<Point>) {
        points = locations
        val image = requireView().findViewById<ImageView>(R.id.imageView)
        val pins = requireView().findViewById<FrameLayout>(R.id.pinLayout)
        // All pin views are removed first, so repeated calls never leave duplicates.
        pins.removeAllViews()
        val size = resources.getDimensionPixelSize(R.dimen.pin_size)
        points.forEach {
            pins.addView(ImageView(context).apply {
                setImageResource(pinImage)
                // Each pin is shifted back by half its size so that its centre sits on the point;
                // a missing coordinate counts as 0.
                translationX = ((it.longitude ?: 0.0) * image.width).toFloat() - size / 2
                translationY = ((it.latitude ?: 0.0) * image.height).toFloat() - size / 2
            }, FrameLayout.LayoutParams(size, size))
        }
    }

    fun setSaveAction(block: (List<Point>) -> Unit) {
        saveAction = block
    }
}
