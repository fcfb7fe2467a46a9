/*
 * Exercises VisitorDetailsActivity. Each test signs in, launches, then starts the details screen
 * for one visit fetched from the API, and checks sign-out either through a confirmation dialog or
 * through a pass scan, along with the debug console route. Results are checked on screen and by
 * reading the site's visits again, where a signed-out visit no longer appears.
 */
package com.pelvovik.srm.sentry.android

import android.content.pm.ApplicationInfo
import android.view.View
import com.pelvovik.core.android.activity.BarcodeScannerActivity
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.ImageDialogActivity
import com.pelvovik.core.android.model.entity.Visit
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.srm.sentry.android.activity.MainActivity
import com.pelvovik.srm.sentry.android.activity.VisitorDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisitorDetailsTest {
    private lateinit var host: Host
    private val api get() = NetworkServices.getInstance().regionsAPI

    /**
     * Fetches the first page of 20 visits for the site, ordered by accessTime descending. data!!
     * fails the test if the response carries no data.
     */
    private fun visits(siteId: String) = api.getVisits(siteId, null, "accessTime:desc", false, 0, 20).blockingFirst().data!!

    private fun open(userId: String, visitId: String) {
        host = signedIn(userId)
        host.launch()
        // u1's visit is taken from s1 and every other user's from s2, and single fails unless
        // visitId appears exactly once.
        VisitorDetailsActivity.Builder(visits(host.app.let { if (userId == "u1") "s1" else "s2" }).single { it.id == visitId }).startFrom(host.top)
        host.settle()
    }

    /**
     * For a visit that needs a pass, the sign-out button opens the scanner. The code is typed into
     * its edit text and confirmed with OK.
     */
    private fun scan(code: String) {
        host.click(R.id.signOutButton)
        assertTrue(host.top is BarcodeScannerActivity)
        host.type(R.id.editText, code)
        host.click(R.id.okButton)
    }

    private fun shows(resId: Int) = host.texts().contains(host.app.getString(resId))

    @Test
    fun signingOutAsksFirstThenTheCompletionDialogClosesBothScreens() {
        open("u1", "v2")
        assertTrue(host.texts().containsAll(listOf("Tom Hill", "Lift Co", "+61 433444555", "ABC123", "CONTRACTOR", "Lift repair", "Sign out")))
        assertEquals(View.GONE, host.view<View>(R.id.addProfilePhotoButton).visibility)
        host.click(R.id.signOutButton)
        assertTrue(host.texts().contains("Sign Tom Hill out?"))
        // Declining keeps the details screen open, and only the positive button signs out and
        // shows ImageDialogActivity.
        host.click(R.id.negativeButton)
        assertTrue(host.top is VisitorDetailsActivity)
        host.click(R.id.signOutButton)
        host.click(R.id.positiveButton)
        assertTrue(host.top is ImageDialogActivity)
        assertEquals(listOf("v1"), visits("s1").map { it.id })
        host.click(R.id.closeButton)
        assertTrue(host.top is MainActivity)
    }

    @Test
    fun aVisitThatCannotBeSignedOutSaysSo() {
        open("u1", "v1")
        assertEquals(listOf("Mia Jones", "-", "-"), listOf(R.id.nameValueText, R.id.vehicleRegistrationValueText, R.id.notesValueText).map { host.view<android.widget.TextView>(it).text })
        // Signing v1 out through the API beforehand makes the on-screen sign-out fail, so the
        // screen stays open with the cannot-sign-out message.
        api.signOutVisit("v1", Visit()).blockingFirst()
        host.click(R.id.signOutButton)
        host.click(R.id.positiveButton)
        assertTrue(host.top is VisitorDetailsActivity)
        assertTrue(shows(R.string.notification_cannot_sign_out_visitor))
    }

    @Test
    fun aVisitWithAPassSignsOutByScanningThatPass() {
        open("u2", "v3")
        assertTrue(host.texts().contains("Scan out"))
        // An unparsable code is rejected as an invalid pass and T201 is refused. Only T200 signs
        // the visit out, which leaves s2 with no visits.
        scan("nonsense")
        assertTrue(shows(R.string.text_invalid_pass_id_scanned))
        scan("T|T201")
        assertTrue(shows(R.string.notification_cannot_sign_out_visitor))
        scan("T|T200")
        assertTrue(host.top is ImageDialogActivity)
        assertTrue(visits("s2").isEmpty())
    }

    @Test
    fun inADebuggableAppTheConsoleLineGoesThroughLikeAScan() {
        open("u2", "v3")
        host.view<View>(R.id.signOutButton).performLongClick()
        host.settle()
        assertFalse(host.top is DebugActivity)
        // Without FLAG_DEBUGGABLE a long press opens no DebugActivity. After the flag is set, the
        // details screen is closed and opened again, and the long press then opens the console,
        // whose typed line signs out like a scan.
        host.app.applicationInfo.flags = host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        host.click(R.id.backButton)
        VisitorDetailsActivity.Builder(visits("s2").single()).startFrom(host.top)
        host.settle()
        host.view<View>(R.id.signOutButton).performLongClick()
        host.settle()
        assertTrue(host.top is DebugActivity)
        host.type(R.id.editText, "T|T200")
        host.click(R.id.okButton)
        assertTrue(host.top is ImageDialogActivity)
    }

    @Test
    fun aVisitWithoutVisitorDoesNotOpen() {
        host = signedIn()
        host.launch()
        VisitorDetailsActivity.Builder(Visit(id = "v9")).startFrom(host.top)
        // A Visit carrying only an id makes the screen fail while it starts, and settle surfaces
        // that failure as an exception.
        assertThrows(Exception::class.java) { host.settle() }
    }
}
