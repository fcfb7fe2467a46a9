/*
 * Robolectric tests of the main screen that check the bottom navigation and the ViewPager2 follow
 * each other, and that the account badge follows today's shift. Each test signs a user in through
 * signedIn, launches the host and then drives tabs or pages. The nav and pager getters look their
 * views up again on every access from whatever host holds at that moment, so they follow a host
 * that start or signedIn replaces partway through a test. Seeded users, plus the shifts and
 * securityCompanies records sent through post, decide which texts and colours are expected.
 */
package com.pelvovik.srm.sentry.android

import android.location.LocationManager
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvovik.core.android.activity.IncidentReportActivity
import com.pelvovik.core.android.activity.LoginActivity
import com.pelvovik.core.android.fragment.TasksFragment
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.srm.sentry.android.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private lateinit var host: Host
    private val nav get() = host.view<BottomNavigationView>(R.id.bottomNavigationView)
    private val pager get() = host.view<ViewPager2>(R.id.viewPager)

    private fun start(userId: String) {
        host = signedIn(userId)
        host.launch()
    }

    /**
     * Null when the account item has no badge, which the supervisor and attendance test relies on.
     */
    private fun badgeColour() = nav.getBadge(R.id.action_account)?.backgroundColor

    private fun colour(id: Int) = ContextCompat.getColor(host.app, id)

    @Test
    fun tabsAndPagesFollowEachOtherAndIncidentOpensTheReportOnly() {
        start("u1")
        // There are five tabs but only four pages, so visitors is the fourth menu item yet page 2,
        // and the account tab maps to page 3.
        nav.selectedItemId = R.id.action_visitors
        assertEquals(2, pager.currentItem)
        pager.currentItem = 3
        host.idle()
        assertEquals(R.id.action_account, nav.selectedItemId)
        assertTrue(host.texts().containsAll(listOf("Sam Reid", "Harbour Security")))
        // The incident tab opens IncidentReportActivity instead of turning to a page. Once the
        // report is sent, the account tab and page 3 chosen before must still be selected.
        nav.selectedItemId = R.id.action_incident
        host.settle()
        assertTrue(host.top is IncidentReportActivity)
        host.type(R.id.editText, "Broken window")
        host.click(R.id.okButton)
        assertEquals(host.app.getString(R.string.incident_sent), ShadowToast.getTextOfLatestToast())
        assertTrue(host.top is MainActivity)
        assertEquals(R.id.action_account, nav.selectedItemId)
        assertEquals(3, pager.currentItem)
    }

    @Test
    fun aTappedTaskIsShownOnTheHomeTab() {
        start("u1")
        nav.selectedItemId = R.id.action_tasks
        host.idle()
        // single throws unless exactly one TasksFragment is attached.
        val tasks = (host.top as MainActivity).supportFragmentManager.fragments.single { it is TasksFragment }
        val list = tasks.requireView().findViewById<ListView>(R.id.listView)
        assertTrue(host.texts().containsAll(listOf("Check loading dock", "Doors shut and locked", "Fix gate light")))
        // Taps the second row with position 1 and id 1. The pager must then be back on page 0,
        // showing that task's title and coordinates.
        list.performItemClick(null, 1, 1)
        host.idle()
        assertEquals(0, pager.currentItem)
        assertTrue(host.texts().containsAll(listOf("Check loading dock", "-33.85680, 151.21530")))
    }

    @Test
    fun withNobodyLoggedInTheTasksTabListsNoTasks() {
        host = signedIn(null)
        // Location is switched off on the shadow LocationManager before launch, so the tasks tab
        // is checked with no user and no location.
        shadowOf(host.app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        host.launch()
        nav.selectedItemId = R.id.action_tasks
        host.idle()
        val tasks = (host.top as MainActivity).supportFragmentManager.fragments.single { it is TasksFragment }
        assertEquals("No results", tasks.requireView().findViewById<TextView>(R.id.filterTextView).text)
    }

    @Test
    fun rebuildingAddsNoFragmentTwiceAndLoggingOutGoesHome() {
        start("u1")
        pager.currentItem = 2
        host.idle()
        val fragments = (host.top as MainActivity).supportFragmentManager.fragments.size
        // Reassigning the same user and emitting securityCompanyUpdated must leave the menu at
        // five items, the fragment count unchanged and visitors still selected.
        PersistenceServices.getInstance().user = PersistenceServices.getInstance().user
        RegionManager.getInstance().securityCompanyUpdated.onNext(Unit)
        host.idle()
        assertEquals(5, nav.menu.size())
        assertEquals(fragments, (host.top as MainActivity).supportFragmentManager.fragments.size)
        assertEquals(R.id.action_visitors, nav.selectedItemId)
        val main = host.top
        // The old MainActivity is kept in main. After logout it is checked to have its pager back
        // on page 0 once the main looper has run one second of delayed work.
        PersistenceServices.getInstance().user = null
        host.reopen()
        assertTrue(host.top is LoginActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, main.findViewById<ViewPager2>(R.id.viewPager).currentItem)
    }

    @Test
    fun theAccountBadgeFollowsTodaysShift() {
        start("u1")
        assertEquals(colour(R.color.sr_green), badgeColour())
        // u1 starts green. A START_BREAK shift turns the badge orange and an END_SHIFT shift turns
        // it red, each shown only after reopen. The seeded u2 and u4 give yellow and red.
        post("shifts", """{"userId":"u1","startTime":"${now()}","lastActivityType":"START_BREAK"}""")
        host.reopen()
        assertEquals(colour(R.color.sr_orange), badgeColour())
        post("shifts", """{"userId":"u1","startTime":"${now()}","lastActivityType":"END_SHIFT"}""")
        host.reopen()
        assertEquals(colour(R.color.sr_red), badgeColour())
        start("u2")
        assertEquals(colour(R.color.sr_yellow), badgeColour())
        start("u4")
        assertEquals(colour(R.color.sr_red), badgeColour())
    }

    @Test
    fun noBadgeForASupervisorOrACompanyWithoutAttendanceTracking() {
        start("u3")
        assertNull(badgeColour())
        // The company record is posted in the before hook so that it is stored before the login
        // fetch and the launch read it.
        host = signedIn("u1") { post("securityCompanies", """{"id":"c1","attendanceTracking":false}""") }
        host.launch()
        assertNull(badgeColour())
    }
}
