/*
 * Builds a list screen with a header (back button, title, nav button), a pull-to-refresh ListView
 * and a filter bar row that AdapterOnAdapter places above the data rows. Data comes from whatever
 * adapter is passed to setAdapter, and LazyLoadAdapter forwards to it. Open hooks are the
 * extension points: freshDataNeeded runs on resume or pull, moreDataNeeded runs near the end of
 * the list, and searchChange, filterChange, onDownload and the item clicks follow user input.
 * onViewCreated must run before setAdapter or notifyDataSetChanged, because it assigns the
 * lateinit adapter and filter views.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.helper.AdapterOnAdapter
import com.pelvovik.core.android.helper.StaticViewsAdapter
import com.pelvovik.core.android.util.hideSoftKeyboard
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.visibleOrNot

/*
    List fragment. Look at SRBaseFragment

    An instance of a base fragment which can display a list with extensions, refresh, search and filter.

 */
open class ListFragment : SRBaseFragment() {

    /**
     * Rows in listAdapter that calcCount does not count as results.
     */
    protected var specialItems: Int = 0
    /**
     * Starts as NullAdapter with a count of 0, so the list is empty and ON_RESUME_IF_EMPTY asks
     * for data until setAdapter replaces it.
     */
    private var listAdapter: BaseAdapter = NullAdapter()
    /**
     * Assigned in onViewCreated. setAdapter or notifyDataSetChanged called earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var twoAdapter: BaseAdapter
    /**
     * Only read at the end of onViewCreated, so it must be set before the view is created.
     */
    var visibleTop = true

    /**
     * Rows from the end at which getView asks for more data. With 50 rows, position 41 gives 50 -
     * 41 = 9 < 10 and triggers it, but position 40 does not.
     */
    private val pagingDistance = 10
    private val minSearchCharacters = 3

    protected var refreshPolicy = RefreshPolicy.ON_RESUME_IF_EMPTY

    /**
     * view!! throws if called while the fragment has no view.
     */
    protected fun setTitle(string: String) {
        view!!.findViewById<TextView>(R.id.navTextView).text = string
    }

    // Kept from onViewCreated: the filter bar row leaves the view tree once it scrolls off.
    private lateinit var searchEditText: EditText

    /**
     * Returns the raw text. The minimum length is only enforced by the search button.
     */
    protected fun getSearch() = searchEditText.text?.toString()

    protected lateinit var filterTextView : TextView
    protected lateinit var filterButtonLayout: LinearLayout
    protected lateinit var downloadButtonLayout: LinearLayout

    /**
     * No-op by default. It receives this fragment when the nav button is tapped.
     */
    protected var navButtonClicked: (ListFragment) -> Unit = {}

    protected fun setNavigationButtonVisibleOrGone(how: Boolean) {
        view!!.findViewById<ImageButton>(R.id.navButton).visibleOrGone(how)
    }

    /**
     * Only affects onResume. Pull-to-refresh calls freshDataNeeded under every policy.
     */
    enum class RefreshPolicy {
        MANUALLY,
        ON_RESUME_IF_EMPTY,
        ON_RESUME_ALWAYS
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        DebugActivity.bindIfEnabledTo(activity, view.findViewById<TextView>(R.id.navTextView))

        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            activity?.onBackPressed()
        }

        view.findViewById<ImageButton>(R.id.navButton).setOnClickListener {
            navButtonClicked(this)
        }

        // Filter bar on top of the lazily loading list
        val topAdapter = StaticViewsAdapter(requireActivity(), intArrayOf(R.layout.view_filter))
        // LazyLoadAdapter reads the fragment's listAdapter field on every call, so setAdapter can
        // swap the data without rebuilding the ListView adapter.
        val lazyLoadAdapter : BaseAdapter = LazyLoadAdapter()
        twoAdapter = AdapterOnAdapter(topAdapter, lazyLoadAdapter)

        requireView().findViewById<ListView>(R.id.listView).adapter = twoAdapter
        requireView().findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, i, _ ->

            val item = requireView().findViewById<ListView>(R.id.listView).adapter.getItem(i)

            // The static adapter's rows (the filter bar, none once visibleTop cleared it) never
            // reach itemClicked.
            if (i >= topAdapter.count) itemClicked(item)
        }
        // Returning true consumes every long press, including one on the filter row, so no
        // ordinary click follows it.
        requireView().findViewById<ListView>(R.id.listView).setOnItemLongClickListener { _, _, i, _ ->
            val item = requireView().findViewById<ListView>(R.id.listView).adapter.getItem(i)

            if (i >= topAdapter.count) itemLongClicked(item)

            return@setOnItemLongClickListener true
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).setOnRefreshListener {
            // isRefreshing is cleared as soon as freshDataNeeded returns, so the spinner hides
            // even if loading continues afterwards.
            freshDataNeeded()
            requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = false
        }

        // Assumes the filter layout is the first static view. It must be read before the clear at
        // the end of this method.
        val top = topAdapter.views[0]
        searchEditText = top.findViewById(R.id.searchEditText)
        val searchButton = top.findViewById<ImageView>(R.id.searchButton)
        val deleteButton = top.findViewById<ImageView>(R.id.deleteButton)
        filterTextView = top.findViewById(R.id.filterTextView)
        filterButtonLayout = top.findViewById(R.id.filterButtonLayout)
        downloadButtonLayout = top.findViewById(R.id.downloadButtonLayout)


        // Only an Enter key-down triggers the search. The matching key-up and all other keys
        // return false.
        searchEditText.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) if (keyCode == KeyEvent.KEYCODE_ENTER) {
                searchButton.performClick();
                true
            } else false else false
        }

        deleteButton.setOnClickListener {
            activity?.hideSoftKeyboard()
            deleteButton.visibleOrNot(false)
            // Clearing the text makes getSearch return an empty string before searchChange runs.
            searchEditText.text = null
            searchChange()
        }

        searchButton.setOnClickListener {
            activity?.hideSoftKeyboard()
            val text = searchEditText.text.toString()

            // Show delete button
            deleteButton.visibleOrNot(text.isNotBlank())

            // "ab" is rejected with a snackbar. Blank or empty text passes through to
            // searchChange, so clearing a search needs no minimum length.
            if (text.isNotBlank() && text.length < minSearchCharacters) {
                val errorString = getString(R.string.error_character_limit, "" + minSearchCharacters)
                showSnackBar(errorString)
            } else {
                searchChange()
            }
        }

        filterButtonLayout.setOnClickListener {
            filterChange()
        }

        downloadButtonLayout.setOnClickListener {
            onDownload()
        }



        // The filter views were already looked up and wired above, so their listeners remain even
        // though the row is no longer supplied.
        if (!visibleTop) {
            topAdapter.views.clear()
        }
    }

    override fun onResume() {
        super.onResume()

        // Uses the raw adapter count, not calcCount. With ON_RESUME_IF_EMPTY and 0 rows a refresh
        // runs, but 2 rows that are all special items do not trigger one.
        val fresh = (refreshPolicy == RefreshPolicy.ON_RESUME_ALWAYS ||
                (refreshPolicy == RefreshPolicy.ON_RESUME_IF_EMPTY && listAdapter.count == 0))

        if (fresh) freshDataNeeded()
    }

    open fun itemClicked(item: Any ?) {

    }

    open fun itemLongClicked(item: Any?) {

    }

    /**
     * Rebuilds the rows, the result description and the filter badge. The badge is hidden when
     * getFilterCount is 0.
     */
    protected fun notifyDataSetChanged() {
        twoAdapter.notifyDataSetChanged()

        filterTextView.text = describeData()

        requireView().findViewById<TextView>(R.id.numberFilterTextView)?.visibleOrGone((getFilterCount() > 0))
        requireView().findViewById<TextView>(R.id.numberFilterTextView)?.text = getFilterCount().toString()
    }

    open fun getFilterCount(): Int {
        return 0
    }

    open fun moreDataNeeded() {}

    /**
     * The search and delete buttons reach this, so a screen that shows the filter bar without
     * overriding it crashes on use.
     */
    open fun searchChange() {
        throw Exception("Text search not implemented.")
    }

    /**
     * The default policy calls this from onResume, so a class that keeps that policy must override
     * it.
     */
    open fun freshDataNeeded() {
        throw Exception("Refresh data not implemented.")
    }

    open fun onDownload() {
        throw Exception("Filter change not implemented.")
    }

    open fun filterChange() {
        throw Exception("Filter change not implemented.")
    }

    private fun calcCount(items : Int): Int {
        // specialItems rows are not results. 25 rows with 2 special ones are described as 23. A
        // count of zero or less gives 0.
        return if (items > 0) items - specialItems else 0
    }

    open fun describeData() : String {
        // For example, 25 rows with specialItems 2 are described as 23 results, and 0 rows use the
        // no-result string.
        val items = calcCount(listAdapter.count)
        return if (items > 0) getString(R.string.description_fetched_x_results, "" + items) else getString(R.string.description_no_result)
    }

    /**
     * Only the rows are refreshed. The filter description changes when notifyDataSetChanged is
     * called.
     */
    protected fun setAdapter(baseAdapter: BaseAdapter) {
        listAdapter = baseAdapter
        twoAdapter.notifyDataSetChanged()
    }

    /**
     * Empty placeholder. getView is never reached because the count is 0.
     */
    private class NullAdapter : BaseAdapter() {
        override fun getItem(position: Int): Any = Any()

        override fun getCount(): Int = 0

        override fun getItemId(position: Int) = 0L

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? = convertView
    }

    private inner class LazyLoadAdapter : BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Runs on every render within the last pagingDistance rows, so moreDataNeeded can be
            // called many times for one page.
            if (count - position < pagingDistance) {
                moreDataNeeded()
            }

            return listAdapter.getView(position, convertView, parent)
        }

        override fun getItem(position: Int): Any? {
            return listAdapter.getItem(position)
        }

        override fun getItemId(position: Int): Long {
            return listAdapter.getItemId(position)
        }

        override fun getCount(): Int {
            return listAdapter.count
        }
    }
}
