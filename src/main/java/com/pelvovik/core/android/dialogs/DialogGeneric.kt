/*
 * Inflates the generic dialog layout with the fragment's inflater and hands it to the artist. Set
 * title, message and closeable before calling show, because later changes do not reach a view
 * already drawn.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.visibleOrGone

/**
 * A title and a message, drawn by the artist in place of the dialog it shows. Only a closeable
 * one has a close button.
 */
class DialogGeneric(private val artist: DialogArtist) {
    var title: String? = null
    var message: String? = null
    var closeable = true

    fun show() {
        val view = artist.fragment.layoutInflater.inflate(R.layout.dialog_generic, null)
        view.findViewById<TextView>(R.id.titleTextView).text = title
        view.findViewById<TextView>(R.id.messageTextView).text = message
        view.findViewById<Button>(R.id.closeButton).apply {
            visibleOrGone(closeable)
            // Closing clears the whole container through the artist.
            setOnClickListener { artist.clear() }
        }
        artist.draw(view)
    }
}
