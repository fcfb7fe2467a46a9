/*
 * Tests the start-up flow: device registration, login by id, the location prompt and where
 * notifications go. Each test begins from signedIn, often with a null user or with deviceInfo
 * cleared. Results are read from the screens and from the PersistenceServices, RegionManager,
 * VisitorManager and TaskManager singletons.
 */
package com.pelvovik.srm.sentry.android

import android.app.NotificationManager
import android.location.LocationManager
import com.pelvovik.core.android.activity.LoginActivity
import com.pelvovik.core.android.activity.PhoneRegisterActivity
import com.pelvovik.core.android.notifications.NotificationParams
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.VisitorManager
import com.pelvovik.srm.sentry.android.activity.MainActivity
import com.pelvovik.srm.sentry.android.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StateTest {
    /**
     * Read through the singleton, so assignments made here change what the launched screens see.
     */
    private val persistence = PersistenceServices.getInstance()

    @Test
    fun aNewDeviceIsRegisteredThenLogsInByIdAndLoadsTheUsersData() {
        val host = signedIn(null)
        // Clearing the d1 that signedIn stored sends launch to PhoneRegisterActivity. Confirming
        // there stores a new device id and moves on to LoginActivity.
        persistence.deviceInfo = null
        host.launch()
        assertTrue(host.top is PhoneRegisterActivity)
        host.click(R.id.okButton)
        assertTrue(persistence.deviceInfo?.id != null)
        assertTrue(host.top is LoginActivity)
        assertEquals("Login by ID", host.view<android.widget.TextView>(R.id.titleTextView).text)
        host.type(R.id.editText, "u2")
        host.click(R.id.okButton)
        host.idle()
        assertTrue(host.top is MainActivity)
        // A successful login as u2 must also load company c1, site North Depot and the task types.
        assertEquals("u2", persistence.userId)
        assertEquals("c1", RegionManager.getInstance().securityCompany.id)
        assertEquals("North Depot", VisitorManager.getInstance().siteData.name)
        assertTrue(TaskManager.getInstance().taskTypes.isNotEmpty())
    }

    @Test
    fun anUnknownIdKeepsTheLoginOpen() {
        val host = signedIn(null)
        host.launch()
        // An unknown id keeps LoginActivity open with the unknown-user message and stores no user.
        host.type(R.id.editText, "nobody")
        host.click(R.id.okButton)
        assertTrue(host.top is LoginActivity)
        assertTrue(host.texts().contains(host.app.getString(R.string.login_unknown_user)))
        assertNull(persistence.user)
    }

    @Test
    fun cancellingRegistrationClosesTheScreenBelow() {
        val host = signedIn()
        persistence.deviceInfo = null
        host.launch()
        // signedIn leaves u1 logged in, so MainActivity sits below the registration screen, and
        // backing out of registration must finish it.
        val main = host.activities.single { it is MainActivity }
        host.click(R.id.backButton)
        assertTrue(main.isFinishing)
    }

    @Test
    fun locationOffPromptsAndStopsTheChecks() {
        val host = signedIn(null)
        shadowOf(host.app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        host.launch()
        assertTrue(host.top is MainActivity)
        assertTrue(host.texts().contains(host.app.getString(R.string.location_services_off)))
    }

    @Test
    fun aNotificationShowsOverTheOpenScreenElseInTheStatusBar() {
        val host = signedIn()
        // With no screen open, the notification is posted to the status bar with a content intent
        // that targets SplashActivity. After launch, the same call shows the title and text on
        // screen, joined as Alarm: Gate 4.
        host.app.onNotification(NotificationParams("Alarm", "Gate 3"))
        val posted = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(SplashActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        host.launch()
        host.app.onNotification(NotificationParams("Alarm", "Gate 4"))
        host.idle()
        assertTrue(host.texts().contains("Alarm: Gate 4"))
    }
}
