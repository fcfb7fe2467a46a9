/*
 * Drives VisitorSignInActivity, opened over a signed-in main screen, through its form, pickers,
 * scanner and site policy. The u1 site takes a plain Sign in, while the u2 site requires a pass
 * and a profile photo. Each sign-in result is checked on screen and by reading the newest visit
 * for the site back from the API. Scans are typed into BarcodeScannerActivity, and picker rows are
 * tapped in PickItemActivity.
 */
package com.pelvovik.srm.sentry.android

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.pelvovik.core.android.activity.BarcodeScannerActivity
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.ImageDialogActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.VisitorManager
import com.pelvovik.srm.sentry.android.activity.MainActivity
import com.pelvovik.srm.sentry.android.activity.VisitorSignInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisitorSignInTest {
    private lateinit var host: Host

    private fun open(userId: String) {
        host = signedIn(userId)
        host.launch()
        host.top.startActivity(Intent(host.top, VisitorSignInActivity::class.java))
        host.settle()
        // Set after settle, so it answers activities started from the sign-in form with an Intent
        // carrying an 8 by 6 ARGB_8888 bitmap under data, as the profile photo button expects.
        host.otherApps = { Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)) }
    }

    private fun text(id: Int) = host.view<TextView>(id).text.toString()
    private fun visible(id: Int) = host.view<View>(id).visibility == View.VISIBLE
    /**
     * Only the sign-in button's enabled state is read; the tests expect it to enable once every
     * field the site requires is filled.
     */
    private fun enabled() = host.view<View>(R.id.signInButton).isEnabled
    private fun shows(resId: Int) = host.texts().contains(host.app.getString(resId))

    private fun pick(row: Int) {
        assertTrue(host.top is PickItemActivity)
        // Taps the row at the given position, also passing the position as the item id.
        host.view<ListView>(R.id.listView).performItemClick(null, row, row.toLong())
        host.settle()
    }

    private fun fill() {
        host.type(R.id.firstNameEditText, "Ann")
        host.type(R.id.lastNameEditText, "Lee")
        host.type(R.id.companyNameEditText, "Acme")
    }

    private fun scan(button: Int, code: String) {
        host.click(button)
        assertTrue(host.top is BarcodeScannerActivity)
        host.type(R.id.editText, code)
        host.click(R.id.okButton)
    }

    /**
     * Same first-page query as the details tests, newest access first, so first() is the visit
     * that was just created.
     */
    private fun siteVisits(siteId: String) =
        NetworkServices.getInstance().regionsAPI.getVisits(siteId, null, "accessTime:desc", false, 0, 20).blockingFirst().data!!

    @Test
    fun aGuardSignsAVisitorInWithTheFormsPickers() {
        open("u1")
        // Until a country is picked, only the placeholder phone layout shows, and the button stays
        // disabled even with the names filled in.
        assertTrue(visible(R.id.visitorPhoneNoTempLayout) && !visible(R.id.visitorPhoneNoLayout))
        fill()
        assertFalse(enabled())
        host.click(R.id.visitorPhoneNoTempLayout)
        // Typing new zea filters the country list down to New Zealand alone. Picking it sets the
        // prefix to +64 and swaps in the real phone field.
        host.type(R.id.searchEditText, "new zea")
        host.idle()
        assertEquals(listOf("New Zealand"), host.texts().filter { it.startsWith("N") })
        pick(0)
        assertEquals("+64", text(R.id.phonePrefixTextView))
        assertTrue(visible(R.id.visitorPhoneNoLayout) && !visible(R.id.visitorPhoneNoTempLayout))
        assertFalse(enabled())
        host.type(R.id.phoneNoEditText, "21000111")
        // At s1 the number is the last missing field, so the button enables here without any
        // photo.
        assertTrue(enabled())
        host.click(R.id.visitorTypeTextLayout)
        assertTrue(host.texts().containsAll(listOf("Visitor", "CONTRACTOR", "Security")))
        pick(1)
        assertEquals("CONTRACTOR", text(R.id.visitorTypeTextView))
        host.click(R.id.notesView)
        assertTrue(host.top is EditItemActivity)
        host.type(R.id.editText, "Parcel")
        host.click(R.id.okButton)
        assertEquals("Parcel", text(R.id.notesTextView))
        // Adding a photo reveals the remove button and removing it hides the button again, and the
        // sign-in that follows still succeeds.
        host.click(R.id.image_add_profile_button)
        assertTrue(visible(R.id.visitor_remove_profile_image_button))
        host.click(R.id.visitor_remove_profile_image_button)
        assertFalse(visible(R.id.visitor_remove_profile_image_button))
        host.click(R.id.signInButton)
        assertTrue(host.top is ImageDialogActivity)
        // The saved visit must carry every value the form collected, including the picked type and
        // the notes.
        val visit = siteVisits("s1").first()
        assertEquals(listOf("Ann Lee", "Acme", "+64", "CONTRACTOR", "Parcel"),
            listOf(visit.visitor!!.displayName, visit.visitor!!.company, visit.visitor!!.phone!!.prefix, visit.visitor!!.visitorType, visit.notes))
        host.click(R.id.closeButton)
        assertTrue(host.top is MainActivity)
    }

    @Test
    fun previousVisitorsAndScannedCodesFillTheForm() {
        open("u1")
        // With an empty visit cache, the previous-visitors button shows an error instead of a
        // picker. Loading s1's visits fills the picker, and row 0 copies Tom Hill's details.
        VisitorManager.getInstance().updateVisits(emptyList())
        host.click(R.id.prevVisitorImage)
        assertTrue(shows(R.string.notification_no_fetch_prev_visitors))
        VisitorManager.getInstance().updateVisits(siteVisits("s1"))
        host.click(R.id.prevVisitorImage)
        pick(0)
        assertEquals(listOf("Tom", "Lift Co", "+61", "433444555", "CONTRACTOR"),
            listOf(R.id.firstNameEditText, R.id.companyNameEditText, R.id.phonePrefixTextView, R.id.phoneNoEditText, R.id.visitorTypeTextView).map(::text))
        // C|u4 fills Kim Ward of Harbour Holdings. U|nobody||Jo|Doe|+44|777 fills Jo Doe +44 777
        // as Security, with a warning that the profile could not be fetched. At this site T|T200
        // and X|1 only produce errors.
        scan(R.id.scannerImage, "C|u4")
        assertEquals(listOf("Kim", "Ward", "Harbour Holdings", "+64", "Visitor"),
            listOf(R.id.firstNameEditText, R.id.lastNameEditText, R.id.companyNameEditText, R.id.phonePrefixTextView, R.id.visitorTypeTextView).map(::text))
        scan(R.id.scannerImage, "U|nobody||Jo|Doe|+44|777")
        assertEquals(listOf("Jo", "Doe", "+44", "777", "Security"),
            listOf(R.id.firstNameEditText, R.id.lastNameEditText, R.id.phonePrefixTextView, R.id.phoneNoEditText, R.id.visitorTypeTextView).map(::text))
        assertTrue(shows(R.string.notification_no_fetch_user_profile))
        scan(R.id.scannerImage, "T|T200")
        assertTrue(shows(R.string.visitor_management_error_scanned_temp_when_need_quick_sign_in))
        scan(R.id.scannerImage, "X|1")
        assertTrue(shows(R.string.error_invalid_qr_code))
    }

    @Test
    fun aSiteThatRequiresAPassSignsInWithATemporaryPassOrAPermanentBadge() {
        // At u2's site the button reads Scan pass and the IC photo button is hidden. The button
        // enables only after the profile photo is added.
        open("u2")
        assertEquals("Scan pass", text(R.id.signInButton))
        assertFalse(visible(R.id.addICPhotoButton))
        fill()
        host.click(R.id.visitorPhoneNoTempLayout)
        pick(1)
        host.type(R.id.phoneNoEditText, "400")
        assertFalse(enabled())
        host.click(R.id.image_add_profile_button)
        assertTrue(enabled())
        // Here only a T code signs in: C|u1 is refused, T200 is reported in use and the form stays
        // open, and T201 signs in and is stored as the visit's passId.
        scan(R.id.signInButton, "C|u1")
        assertTrue(shows(R.string.visitor_management_error_scanned_quick_sign_in_when_need_temp))
        scan(R.id.signInButton, "T|T200")
        assertTrue(host.texts().contains("Pass T200 is in use"))
        assertEquals("Scan pass", text(R.id.signInButton))
        scan(R.id.signInButton, "T|T201")
        assertTrue(host.top is ImageDialogActivity)
        assertEquals("T201", siteVisits("s2").first().passId)
        host.click(R.id.closeButton)
        host.top.startActivity(Intent(host.top, VisitorSignInActivity::class.java))
        host.settle()
        // On a fresh form, P|P100 fills the visitor as Joe and switches the button back to Sign
        // in.
        scan(R.id.scannerImage, "P|P100")
        assertEquals("Joe", text(R.id.firstNameEditText))
        assertEquals("Sign in", text(R.id.signInButton))
    }

    @Test
    fun theFormFollowsTheSitesPolicyWhenTheSiteChanges() {
        open("u1")
        assertEquals("Sign in", text(R.id.signInButton))
        // Moving the user to s2 and refreshing VisitorManager is enough for the form that is
        // already open to switch to the pass policy.
        PersistenceServices.getInstance().user = PersistenceServices.getInstance().user.copy(siteId = "s2")
        VisitorManager.getInstance().refreshAll()
        host.idle()
        assertEquals("Scan pass", text(R.id.signInButton))
        assertFalse(visible(R.id.addICPhotoButton))
    }
}
