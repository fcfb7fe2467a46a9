/*
 * draw removes whatever the container holds before adding the new view, so at most one dialog view
 * is ever present. The fragment supplies the inflater.
 */
package com.pelvovik.core.android.dialogs

import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * Draws in-screen dialogs into the container, one at a time.
 */
class DialogArtist(val fragment: Fragment, private val container: FrameLayout) {
    fun draw(view: View) {
        container.removeAllViews()
        container.addView(view)
    }

    fun clear() {
        container.removeAllViews()
    }
}
