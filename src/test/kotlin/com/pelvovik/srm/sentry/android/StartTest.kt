/*
 * Checks that launching as the default user u1 ends on MainActivity, whose bottom navigation lists
 * five items in a fixed order while the ViewPager2 adapter holds four pages.
 */
package com.pelvovik.srm.sentry.android

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvovik.srm.sentry.android.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherLeadsToTheMainScreenWithItsTabs() {
        val host = signedIn()
        host.launch()
        assertTrue(host.top is MainActivity)
        val menu = host.view<BottomNavigationView>(R.id.bottomNavigationView).menu
        // Item ids are read in menu order, so a reordered menu fails even when it has the same
        // items.
        assertEquals(
            listOf(R.id.action_home, R.id.action_tasks, R.id.action_incident, R.id.action_visitors, R.id.action_account),
            (0 until menu.size()).map { menu.getItem(it).itemId }
        )
        assertEquals(4, host.view<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
    }
}
