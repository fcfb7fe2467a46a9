/*
 * List editor configured by Builder<T>: the builder owns the list and turns items into row text
 * with textOf. A row tap hands the activity and item to onEdit, whose edit ends in replace;
 * replace swaps the builder's list and rebuilds the rows through showList.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.addOrReplace
import com.pelvovik.core.android.util.visibleOrGone

/**
 * Shows a list to edit. A tap on a row edits that item and the add button runs the add action;
 * edits come back through Builder.replace. Done closes the screen and runs the done action.
 */
class EditListActivity : BuiltActivity() {

    class Builder<T> : BuiltActivity.BuilderFor(EditListActivity::class.java) {
        var title: String? = null
        var list: List<T> = emptyList()
        var textOf: (T) -> String = { it.toString() }

        /**
         * Edits an item, new or from the list; by default the item goes into the list as it is.
         */
        var onEdit: (EditListActivity, T) -> Unit = { activity, item -> replace(activity, item, item) }
        var addAction: ((EditListActivity) -> Unit)? = null
        var doneAction: () -> Unit = {}

        /**
         * Puts new in place of old, or adds it when old is not in the list, and shows the list.
         */
        fun replace(activity: EditListActivity, new: T, old: T) {
            // The builder's list is reassigned, so code holding the builder sees the edit through
            // its list property.
            list = list.addOrReplace(new, old)
            activity.showList()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private val builder get() = superBuilder as Builder<Any?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_list)
        setAppStatePolicy(AppStatePolicy.ALLOW)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleTextView).text = builder.title
        findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, position, _ ->
            builder.onEdit(this, builder.list[position])
        }
        findViewById<Button>(R.id.addButton).apply {
            // Add is hidden when no addAction is set.
            visibleOrGone(builder.addAction != null)
            setOnClickListener { builder.addAction?.invoke(this@EditListActivity) }
        }
        findViewById<Button>(R.id.doneButton).setOnClickListener {
            finish()
            builder.doneAction()
        }
        showList()
    }

    fun showList() {
        // A new adapter on every call, built from the list as it is now.
        findViewById<ListView>(R.id.listView).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, builder.list.map(builder.textOf))
    }
}
