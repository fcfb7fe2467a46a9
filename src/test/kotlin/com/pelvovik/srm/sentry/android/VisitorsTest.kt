/*
 * Tests VisitorsFragment on the visitors tab: paging, search, the type filter, opening a visit and
 * the no-access overlay. open signs in, with an optional before hook that posts extra records,
 * selects the visitors tab and keeps the single VisitorsFragment. list, names and text all read
 * through that field, so they follow the fragment that a later open replaces. Site s1 is expected
 * to hold Tom Hill and Mia Jones, and the extra Guest visits posted in some tests make pages of 20
 * observable.
 */
package com.pelvovik.srm.sentry.android

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvovik.core.android.activity.BuiltActivity
import com.pelvovik.srm.sentry.android.activity.MainActivity
import com.pelvovik.srm.sentry.android.activity.VisitFilterActivity
import com.pelvovik.srm.sentry.android.activity.VisitorDetailsActivity
import com.pelvovik.srm.sentry.android.activity.VisitorSignInActivity
import com.pelvovik.srm.sentry.android.fragment.VisitorsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VisitorsTest {
    private lateinit var host: Host
    private lateinit var fragment: VisitorsFragment
    private val list get() = fragment.requireView().findViewById<ListView>(R.id.listView)

    private fun open(userId: String, before: () -> Unit = {}) {
        host = signedIn(userId, before)
        host.launch()
        host.view<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.action_visitors
        host.idle()
        // single fails unless exactly one VisitorsFragment is attached after the tab change.
        fragment = (host.top as MainActivity).supportFragmentManager.fragments.single { it is VisitorsFragment } as VisitorsFragment
    }

    private fun names() = fragment.visits.map { it.visitor!!.displayName }

    private fun text(id: Int) = fragment.requireView().findViewById<TextView>(id).text.toString()

    private fun search(text: String) {
        fragment.requireView().findViewById<TextView>(R.id.searchEditText).text = text
        fragment.requireView().findViewById<View>(R.id.searchButton).performClick()
        host.idle()
    }

    @Test
    fun visitsLoadPageByPageNewestFirstAndSearchReloads() {
        // 25 Guests plus the two seeded visits make 27, and the first page holds 20, newest first,
        // so Guest 24 leads.
        open("u1") { repeat(25) { post("visits", """{"siteId":"s1","visitor":{"firstName":"Guest","lastName":"$it"}}""") } }
        assertEquals(20, fragment.visits.size)
        assertEquals("Guest 24", names().first())
        assertEquals("20 results", text(R.id.filterTextView))
        // Asking the adapter for row 20, just past the loaded page, is expected to load more.
        // After three requests all 27 visits are present, with the two seeded ones last.
        repeat(3) {
            list.adapter.getView(20, null, list)
            host.idle()
        }
        assertEquals(27, fragment.visits.size)
        assertEquals(listOf("Tom Hill", "Mia Jones"), names().takeLast(2))
        // A two-letter query is refused with the three-character message and leaves the 27 loaded
        // visits untouched, while mia matches Mia Jones.
        search("Mi")
        assertTrue(host.texts().contains(host.app.getString(R.string.error_character_limit, "3")))
        assertEquals(27, fragment.visits.size)
        search("mia")
        assertEquals(listOf("Mia Jones"), names())
        search("nobody")
        assertEquals("No results", text(R.id.filterTextView))
    }

    @Test
    fun aTapOpensTheVisitAndTheNavButtonTheSignIn() {
        open("u1")
        // Row 1 is expected to open v2, which is read back from the builder of the opened
        // BuiltActivity.
        list.performItemClick(null, 1, 1)
        host.settle()
        assertEquals("v2", ((host.top as BuiltActivity).superBuilder as VisitorDetailsActivity.Builder).visit.id)
        host.click(R.id.backButton)
        fragment.requireView().findViewById<View>(R.id.navButton).performClick()
        host.settle()
        assertTrue(host.top is VisitorSignInActivity)
    }

    @Test
    fun withoutAccessAnOverlayAndOneDialogTellWhyUserFirst() {
        open("u1")
        // u1 sees no overlay. u3 gets the overlay and exactly one dialog in container, with the
        // user-level message, no close button and no visits.
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.overlayView).visibility)
        open("u3")
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.overlayView).visibility)
        val container = fragment.requireView().findViewById<FrameLayout>(R.id.container)
        assertEquals(1, container.childCount)
        assertTrue(host.texts().contains(host.app.getString(R.string.visitor_management_error_guard_does_not_have_service)))
        assertEquals(View.GONE, container.findViewById<View>(R.id.closeButton).visibility)
        assertTrue(fragment.visits.isEmpty())
        // u5 has the service but is on site s3, so the site-level message is shown. u6 is posted
        // without a siteId, giving the overlay with an empty container.
        open("u5") { post("users", """{"id":"u5","siteId":"s3","services":["VISITOR_MANAGEMENT"]}""") }
        assertTrue(host.texts().contains(host.app.getString(R.string.visitor_management_error_site_does_not_do_visitors_message)))
        open("u4")
        assertTrue(fragment.visits.isEmpty())
        open("u6") { post("users", """{"id":"u6","services":["VISITOR_MANAGEMENT"]}""") }
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.overlayView).visibility)
        assertEquals(0, fragment.requireView().findViewById<FrameLayout>(R.id.container).childCount)
    }

    @Test
    fun theFilterKeepsTheChosenTypesAndShowsThemAgain() {
        open("u1")
        fun openFilter(): LinearLayout {
            fragment.requireView().findViewById<View>(R.id.filterButtonLayout).performClick()
            host.settle()
            assertTrue(host.top is VisitFilterActivity)
            return host.view(R.id.typeLayout)
        }
        // A row counts as chosen when its checkbox drawable was created from icon_checkbox_select.
        fun chosen(types: LinearLayout) = (0 until types.childCount).map {
            shadowOf(types.getChildAt(it).findViewById<ImageView>(R.id.imageView).drawable).createdFromResId == R.drawable.icon_checkbox_select
        }
        var types = openFilter()
        assertEquals(3, types.childCount)
        // Ticking a type and leaving by the back button applies nothing: both visits stay and the
        // filter reopens unticked. Only updateButton applies the choice.
        types.getChildAt(1).performClick()
        host.click(R.id.backButtonView)
        assertEquals(2, fragment.visits.size)
        types = openFilter()
        assertEquals(listOf(false, false, false), chosen(types))
        types.getChildAt(1).performClick()
        host.click(R.id.updateButton)
        assertEquals(listOf("Tom Hill"), names())
        // One applied type shows the count 1 and the combined message. Reset clears the ticks, and
        // updating afterwards restores both visits.
        assertEquals("1", text(R.id.numberFilterTextView))
        assertEquals("1 results match 1 filters", text(R.id.filterTextView))
        types = openFilter()
        assertEquals(listOf(false, true, false), chosen(types))
        host.click(R.id.resetButton)
        assertEquals(listOf(false, false, false), chosen(host.view(R.id.typeLayout)))
        host.click(R.id.updateButton)
        assertEquals(2, fragment.visits.size)
    }

    @Test
    fun aSearchHoldsOnThePagesLoadedByScrolling() {
        open("u1") { repeat(25) { post("visits", """{"siteId":"s1","visitor":{"firstName":"Guest","lastName":"$it"}}""") } }
        // Setting the selection to row 20 loads the remaining 5 Guests under the active query, so
        // no seeded visit joins the list.
        search("Guest")
        list.setSelection(20)
        host.idle()
        assertEquals(25, fragment.visits.size)
        assertTrue(names().all { it.startsWith("Guest") })
    }

    @Test
    fun aFilterLoadsPagesUntilARowMatches() {
        // Ann Lee is posted before 25 newer VISITOR rows, which pushes her past the first page.
        // Applying the second type must keep loading pages until she appears, after which seeded
        // Tom Hill follows.
        open("u1") {
            post("visits", """{"siteId":"s1","visitor":{"visitorType":"CONTRACTOR","firstName":"Ann","lastName":"Lee"}}""")
            repeat(25) { post("visits", """{"siteId":"s1","visitor":{"visitorType":"VISITOR","firstName":"Guest","lastName":"$it"}}""") }
        }
        fragment.requireView().findViewById<View>(R.id.filterButtonLayout).performClick()
        host.settle()
        host.view<LinearLayout>(R.id.typeLayout).getChildAt(1).performClick()
        host.click(R.id.updateButton)
        assertEquals(listOf("Ann Lee", "Tom Hill"), names())
    }
}
