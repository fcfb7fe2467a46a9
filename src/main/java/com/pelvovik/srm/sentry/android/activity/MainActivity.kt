/*
 * Hosts the main screen: a bottom navigation bar bound to a ViewPager2 from one fixed list of
 * entries. onCreate builds the navigation and then subscribes to three streams, each tied to the
 * activity's lifetime through untilDestroy. Map requests switch to the home page, and user or
 * security company updates rebuild the navigation. An instance that is not the task root finishes
 * at once. Each onResume may fetch the user's shifts and colour the account badge by today's shift
 * state.
 */
package com.pelvovik.srm.sentry.android.activity

import android.os.Bundle
import android.text.format.DateUtils
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.fragment.AccountFragment
import com.pelvovik.core.android.fragment.HomeFragment
import com.pelvovik.core.android.fragment.TasksFragment
import com.pelvovik.core.android.model.entity.ShiftActivity.ActivityType
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.BottomNavigationItem
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.inflate
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.srm.sentry.android.R
import com.pelvovik.srm.sentry.android.fragment.VisitorsFragment

class MainActivity : SentryBaseActivity() {
    /**
     * Kept as a field so that map requests reach the same HomeFragment instance that sits in the
     * pager.
     */
    private val homeFragment = HomeFragment()

    /**
     * The list order sets the page indexes, and index 0 (home) is the page that onCreate and
     * onResume select. The incident entry has no fragment: its beforeSelect launches the incident
     * report and returns false.
     */
    private val menuItems = listOf(
        BottomNavigationItem(
            R.id.action_home,
            R.string.home_label,
            R.drawable.icon_home,
            homeFragment
        ),
        BottomNavigationItem(
            R.id.action_tasks,
            R.string.tasks_action,
            R.drawable.icon_tasks,
            TasksFragment()
        ),
        BottomNavigationItem(
            R.id.action_incident,
            R.string.incident_label,
            R.drawable.ic_icon_incident,
            beforeSelect = {
                BaseApplication.instance.launchIncidentReportActivity(
                    this@MainActivity
                );false
            }
        ),

        BottomNavigationItem(
            R.id.action_visitors,
            R.string.visitors_action,
            R.drawable.ic_icon_visitors,

            VisitorsFragment()
        ),

        BottomNavigationItem(
            R.id.action_account,
            R.string.account_label,
            R.drawable.icon_account,
            AccountFragment()
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        setAppStatePolicy(SRBaseActivity.AppStatePolicy.HANDLE)

        // A second copy opened on top of an existing task closes itself. The return keeps it from
        // building the navigation or subscribing while it finishes.
        if (!isTaskRoot) {
            finish()
            return
        }

        inflate(
            findViewById(R.id.bottomNavigationView),
            this,
            findViewById(R.id.viewPager),
            menuItems
        )
        findViewById<ViewPager2>(R.id.viewPager).currentItem = 0

        // The pager switches to page 0 first, so the home fragment is the visible page when it
        // shows the item.
        untilDestroy(BaseApplication.instance.itemsToShowOnMap.subscribeUI {
            findViewById<ViewPager2>(R.id.viewPager).currentItem = 0
            homeFragment.showItemOnMap(it)
        })

        // Rebuilds from the same menuItems list, so the existing fragment instances are reused
        // rather than recreated.
        untilDestroy(PersistenceServices.instance.userUpdated.subscribeUI {
            inflate(
                findViewById(R.id.bottomNavigationView),
                this,
                findViewById(R.id.viewPager),
                menuItems
            )
        })

        untilDestroy(RegionManager.instance.securityCompanyUpdated.subscribeUI {
            inflate(
                findViewById(R.id.bottomNavigationView),
                this,
                findViewById(R.id.viewPager),
                menuItems
            )
        })
    }

    override fun onResume() {
        super.onResume()

        if (!PersistenceServices.instance.isLoggedIn) {
            // Resets to the home page after 1000 ms through after, which takes this activity.
            after(this, 1000) {
                findViewById<ViewPager2>(R.id.viewPager).currentItem = 0
            }
        }
        val allowAttendance = BaseApplication.instance.appFlags.allowAttendanceTracking
        // A null user gives null == false, which is false, so with no user no shifts are fetched.
        val isNotSupervisor = PersistenceServices.instance.user?.isSupervisorOrHigher() == false
        // Returns only when a company is known and lacks attendance tracking; a null company lets
        // the check go on.
        if (RegionManager.instance.securityCompany?.hasAttendanceTracking() == false) {
            return
        }
        if (allowAttendance && isNotSupervisor) {
            NetworkServices.instance.attendanceAPI.getShifts(
                PersistenceServices.instance.userId,
                "",
                0,
                1,
                null,
                null
            ).subscribeOnceUI { result ->
                result.onSuccess {
                    val securityCompany = RegionManager.instance.securityCompany
                    // The company is checked again when the result arrives, because it can change
                    // while the request is running.
                    if (securityCompany != null && !securityCompany.hasAttendanceTracking()) {
                        return@onSuccess
                    }
                    // The account badge colour reflects the state of today's shift
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).getOrCreateBadge(R.id.action_account)
                        .apply {
                            this.isVisible = true
                            // Today's shift is the first one returned whose start time falls
                            // today; null data or no match gives null.
                            val today = it.data?.firstOrNull { s ->
                                DateUtils.isToday(
                                    s.startTime.time
                                )
                            }
                            backgroundColor = ContextCompat.getColor(
                                this@MainActivity,
                                when (today?.lastActivityType) {
                                    // No shift today counts the same as an ended shift and shows
                                    // red.
                                    ActivityType.END_SHIFT, null -> R.color.sr_red
                                    ActivityType.START_BREAK -> R.color.sr_orange
                                    else -> R.color.sr_green
                                }.let { c ->
                                    val u = PersistenceServices.instance.user
                                    // Yellow replaces only the START_SHIFT colour and only while
                                    // the user is on a task. For example, a user on a task whose
                                    // last activity is START_BREAK still shows orange.
                                    if (u != null && u.isOnTask()) {
                                        if (today?.lastActivityType == ActivityType.START_SHIFT) {
                                            R.color.sr_yellow
                                        } else {
                                            c
                                        }
                                    } else {
                                        c
                                    }
                                }
                            )
                        }
                }
            }
        }
    }
}
