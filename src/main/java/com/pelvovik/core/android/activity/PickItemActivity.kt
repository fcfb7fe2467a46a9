/*
 * Lists a Builder's choices, each with a title, an optional subtitle, an optional image and a
 * chosen badge, and filters them as the search text changes. The Builder is typed by element, but
 * the activity reads it back as WithChoices<Any?>, so every lambda is called with items of the
 * builder's own type. The result is returned by writing the one picked item into the Builder's
 * chosen list and then calling successAction, which reads it from there.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone

/**
 * Picks one of the choices, with a search over them. A pick becomes the chosen list, then the
 * screen closes and onSuccess runs.
 */
class PickItemActivity : BuiltActivity() {

    class WithChoices<T>(val choices: List<T>) : BuiltActivity.BuilderFor(PickItemActivity::class.java) {
        var title: String? = null
        var chosen: List<T> = emptyList()
        var textOf: (T) -> String = { it.toString() }
        var subTextOf: ((T) -> String)? = null
        var imageUrlOf: ((T) -> String?)? = null
        /**
         * The default search is a case-insensitive substring test on whatever textOf returns at
         * call time, so replacing textOf also changes search.
         */
        var matches: (T, String) -> Boolean = { item, query -> textOf(item).contains(query, ignoreCase = true) }
        var successAction: () -> Unit = {}

        fun setAdapter(block: (T) -> String) {
            textOf = block
        }

        fun setSubTextAdapter(block: (T) -> String) {
            subTextOf = block
        }

        fun setImageAdapter(block: (T) -> String?) {
            imageUrlOf = block
        }

        fun setMatchesText(block: (T, String) -> Boolean) {
            matches = block
        }

        fun setOnSuccess(block: () -> Unit) {
            successAction = block
        }
    }

    @Suppress("UNCHECKED_CAST")
    private val builder get() = superBuilder as WithChoices<Any?>
    /**
     * The list currently displayed. Adapter positions and the click listener index into this list,
     * not into choices.
     */
    private var shown = emptyList<Any?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_item)
        setAppStatePolicy(AppStatePolicy.ALLOW)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleTextView).text = builder.title
        val adapter = ChoiceAdapter()
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            builder.chosen = listOf(shown[position])
            finish()
            builder.successAction()
        }
        shown = builder.choices
        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s.toString()
                // A blank query, including spaces only, shows everything. Otherwise the untrimmed
                // query goes to matches: for example, "ab " with a trailing space does not match
                // "abc" under the default test.
                shown = if (query.isBlank()) builder.choices else builder.choices.filter { builder.matches(it, query) }
                adapter.notifyDataSetChanged()
            }
        })
    }

    private inner class ChoiceAdapter : BaseAdapter() {
        override fun getCount() = shown.size

        override fun getItem(position: Int) = shown[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Rows are recycled through convertView, so every field, including the badge and the
            // image visibility, is set on every call.
            val view = convertView ?: layoutInflater.inflate(R.layout.list_item_visit, parent, false)
            val item = shown[position]
            view.findViewById<TextView>(R.id.titleTextView).text = builder.textOf(item)
            view.findViewById<TextView>(R.id.subtitleTextView).setTextOrGone(builder.subTextOf?.invoke(item))
            view.findViewById<TextView>(R.id.subtitleBadgeTextView).text =
                if (builder.chosen.contains(item)) getString(R.string.text_chosen) else null
            view.findViewById<ImageView>(R.id.profileImage).apply {
                // With no image adapter, the image is hidden and never bound.
                visibleOrGone(builder.imageUrlOf != null)
                builder.imageUrlOf?.let { glideBind(it(item), this@PickItemActivity) }
            }
            return view
        }
    }
}
