/*
 * Shows a paged list of visits for the current user's site, newest access first, and covers the
 * screen with an overlay when the visitor feature cannot be used. A PagedLoader fetches pages from
 * the regions API. Each page is narrowed by the current VisitFilter, appended to visits and passed
 * to VisitorManager, and then the inner adapter redraws from that same list. Resuming, a search
 * change or a new filter all restart loading from the first page, and further pages come through
 * moreDataNeeded. showAvailabilityMessage runs on each resume and on each site update.
 */
package com.pelvovik.srm.sentry.android.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.pelvovik.core.android.dialogs.DialogArtist
import com.pelvovik.core.android.dialogs.DialogGeneric
import com.pelvovik.core.android.fragment.ListFragment
import com.pelvovik.core.android.helper.PagedLoader
import com.pelvovik.core.android.helper.VisitFilter
import com.pelvovik.core.android.model.entity.Visit
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.VisitorManager
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.toHumanLongTimeDateString
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.srm.sentry.android.R
import com.pelvovik.srm.sentry.android.activity.VisitFilterActivity
import com.pelvovik.srm.sentry.android.activity.VisitorDetailsActivity
import com.pelvovik.srm.sentry.android.activity.VisitorSignInActivity
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.Observable

class VisitorsFragment : ListFragment() {

    /**
     * Built in onViewCreated around the container view and used by showAvailabilityMessage to show
     * its blocking dialogs.
     */
    private lateinit var dialogArtist : DialogArtist
    
    private lateinit var overlayView: FrameLayout
    private val visitorManager = VisitorManager.getInstance()
    private val persistenceServices = PersistenceServices.getInstance()
    private lateinit var visitAdapter: VisitAdapter
    /**
     * Applied on the device to each page as it arrives; it is never sent with the request, so
     * changing it means reloading from page 0.
     */
    private var filter = VisitFilter()

    /**
     * Replaced with a new list on every update rather than changed in place; the adapter reads its
     * rows and count straight from it.
     */
    var visits = emptyList<Visit>()
        private set

    /**
     * The loader is given visits as it is while the fragment is constructed, which is the empty
     * list.
     */
    private val pagedLoader = PagedLoader(visits).apply {
        setGetPageWithMeta { page, pageSize ->
            if (page == 0) {
                visits = emptyList()
            }

            val siteId = persistenceServices.getUser()?.siteId
            val search = getSearch()
            // Without a site there is nothing to load
            if (siteId.isNullOrBlank()) Observable.create {
                it.onComplete()
            } else {
                // Sorted by access time, descending, so the newest visits come first; page and
                // pageSize are passed through unchanged.
                NetworkServices.getInstance().regionsAPI.getVisits(
                    siteId,
                    search,
                    "accessTime:desc",
                    false,
                    page,
                    pageSize
                )
            }
        }

        setOnItemsUpdated {
            // Each page, narrowed by the chosen filter, is appended to what is already loaded, and
            // the whole list, not just this page, is handed to the visitor manager.
            visits = visits + filter.filter(it)
            visitorManager.updateVisits(visits)
            // If the activity is gone, nothing is redrawn. For example, if the filter drops all
            // rows of page 0, visits stays empty and page 1 is requested at once.
            activity?.runOnUiThread {
                notifyDataSetChanged()
                // With no row drawn, no row asks for more, so the next page is asked for here.
                if (visits.isEmpty()) moreDataNeeded()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_list_offable, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.title_visitors))

        visitAdapter = VisitAdapter()

        setAdapter(visitAdapter)

        view.findViewById<ImageButton>(R.id.navButton).apply {
            visibleOrGone(true)
            setOnClickListener {
                startActivity(Intent(activity, VisitorSignInActivity::class.java))
            }
        }

        // Together with onResume, this makes each return to the screen reload from the first page.
        refreshPolicy = ListFragment.RefreshPolicy.ON_RESUME_ALWAYS

        // The subscription is disposed with the fragment, so a site change re-checks availability
        // only while the fragment exists.
        visitorManager.siteUpdated.subscribeUI {
            showAvailabilityMessage()
        }.untilDestroy()

        overlayView = view.findViewById(R.id.overlayView)

        val container = view.findViewById<FrameLayout>(R.id.container)
        dialogArtist = DialogArtist(this, container)
    }

    override fun itemClicked(item: Any?) {
        // Clicks on anything that is not a Visit are ignored.
        val visit = item as? Visit ?: return

        VisitorDetailsActivity.Builder(visit).startFrom(this)
    }

    override fun filterChange() {
        VisitFilterActivity.Builder().apply {
            visitFilter = filter
            // The new filter replaces the old one, and loading restarts because pages already
            // loaded were narrowed by the old filter.
            onSelect = {
                filter = it
                freshDataNeeded()
            }

            startFrom(this@VisitorsFragment)
        }
    }

    override fun searchChange() {
        freshDataNeeded()
    }

    override fun onResume() {
        super.onResume()
        showAvailabilityMessage()
        pagedLoader.requestFirstPage()
    }

    override fun freshDataNeeded() {
        pagedLoader.requestFirstPage()
    }

    override fun moreDataNeeded() {
        pagedLoader.requestNextPage()
    }

    /**
     * Chooses among four messages by whether a filter is active and whether any rows are shown.
     * For example, with filterCount 2 and count 0, the no-matching-filters text gets "2".
     */
    override fun describeData(): String {
        val count = visitAdapter.count
        val filterCount = filter.count()

        return if (filterCount > 0) {
            if (count > 0) {
                getString(R.string.description_show_matching_filters, count.toString(), filterCount.toString())
            } else {
                getString(R.string.description_no_matching_filters, filterCount.toString())
            }
        } else {
            if (count > 0) {
                getString(R.string.description_show_result, count.toString())
            } else {
                getString(R.string.description_no_result)
            }
        }
    }

    override fun getFilterCount(): Int {
        return filter.count()
    }

    private fun showAvailabilityMessage() {
        // Site presence here comes from VisitorManager, while the loader takes the site id from
        // the stored user.
        val hasSite = visitorManager.getSiteId() != null
        val site = visitorManager.getSite()
        val sitePolicy = site?.visitorPolicy
        val siteSupport = sitePolicy?.managesVisitors == true
        val hasVisitorManagement = persistenceServices.getUser()?.hasVisitorManagement() ?: false

        // All three must hold; if any fails, the overlay is shown.
        val canAccessFeature = hasSite && siteSupport && hasVisitorManagement

        overlayView.visibleOrGone(!canAccessFeature)

        // A missing visitor-management permission is checked first. With the permission but no
        // site, only the overlay appears, with no dialog.
        if (!hasVisitorManagement) {
            DialogGeneric(dialogArtist).apply {
                title = getString(R.string.visitor_management_error_site_unknown_title)
                message = getString(R.string.visitor_management_error_guard_does_not_have_service)
                closeable = false
                show()
            }
        } 
        else if (hasSite && !siteSupport) {
            DialogGeneric(dialogArtist).apply {
                title = getString(R.string.visitor_management_error_site_does_not_do_visitors_title)
                message = getString(R.string.visitor_management_error_site_does_not_do_visitors_message)
                closeable = false
                show()
            }
        }
    }

    private inner class VisitAdapter : BaseAdapter() {

        /**
         * Taken from the hosting activity when the adapter is created in onViewCreated.
         */
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled row views are reused and only inflated when none is offered.
            val v = convertView ?: inflater.inflate(R.layout.list_item_visit, parent, false)

            // A position past the end of visits returns the view without filling it.
            val visit = getItem(position) ?: return v

            val visitorType = visit.visitor?.visitorType ?: ""
            val visitorName = visit.visitor?.displayName
            val accessTime = visit.accessTime

            // Shown as "-" when the visit has no access time.
            var dateTimeString = "-"
            if (accessTime != null) {
                dateTimeString = accessTime.toHumanLongTimeDateString()
            }

            val text = getString(R.string.text_signed_in_at, visitorType, dateTimeString)
            val url = visit.visitor?.photoUrl

            // Visits without a pass id show the not-applicable text inside the pass label.
            val passIdRaw = visit.passId ?: getString(R.string.text_pass_not_applicable)
            val passIdText = getString(R.string.text_pass_id, passIdRaw)

            v.findViewById<TextView>(R.id.titleTextView).text = visitorName
            v.findViewById<TextView>(R.id.subtitleTextView).text = text
            v.findViewById<TextView>(R.id.subtitleBadgeTextView).text = passIdText

            val profileImageView = v.findViewById<CircleImageView>(R.id.profileImage)
            profileImageView.glideBind(url)
            return v
        }

        override fun getItem(position: Int): Visit? {
            return visits.getOrNull(position)
        }

        override fun getItemId(position: Int): Long {
            // The id is only the row position, so it changes when the list reloads or is filtered.
            return position.toLong()
        }

        override fun getCount(): Int {
            return visits.size
        }
    }
}
