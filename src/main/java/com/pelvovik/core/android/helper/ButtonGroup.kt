/*
 * Renders a checkbox-style row for each entry of choices inside the given LinearLayout and marks
 * the entries found in chosen. Assigning either choices or chosen rebuilds every row, so a click
 * that changes chosen redraws the group and then fires onChange. adapter and isEnableCheckboxes
 * are read only during a rebuild, so set them before the lists. max and min are read at click
 * time.
 */
package com.pelvovik.core.android.helper

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.pelvovik.core.android.R

class ButtonGroup(activity: Activity, private val linearLayout: LinearLayout) {

    var choices = emptyList<Any>()
        set(value) {
            field = value
            update()
        }

    var chosen = emptyList<Any>()
        set(value) {
            field = value
            update()
        }

    var adapter: (Any) -> String = { it.toString() }

    var onChange: () -> Unit = {}

    var isEnableCheckboxes = true

    var max = 0
    var min = 0

    val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            as LayoutInflater

    private fun update() {
        this.linearLayout.removeAllViews()

        for (choice in this.choices) {
            // The click listener below captures this value; it stays current because any change to
            // chosen rebuilds this view.
            val c = this.chosen.contains(choice)

            val view = inflater.inflate(R.layout.view_checkbox_item, null)
            val textView = view.findViewById<TextView>(R.id.textView)
            val imageView = view.findViewById<ImageView>(R.id.imageView)

            if (textView != null) {
                textView.text = this.adapter(choice)
            }

            if (imageView != null) {
                imageView.setImageResource(
                        when {
                            c -> R.drawable.icon_checkbox_select
                            else -> R.drawable.icon_checkbox_deselect
                        }
                )
            }
            if (isEnableCheckboxes) {
                // Toggle the choice while keeping the selection count within min..max (max 0 = unlimited)
                view.setOnClickListener {
                    // With min 1 and a single chosen entry, tapping that entry leaves chosen
                    // unchanged and skips onChange.
                    when { c && chosen.size > min -> { chosen -= choice; onChange() } }
                    when { !c && (chosen.size < max || max == 0) -> { chosen += choice; onChange() }
                    }
                }
            }

            this.linearLayout.addView(view)
        }
    }


}
