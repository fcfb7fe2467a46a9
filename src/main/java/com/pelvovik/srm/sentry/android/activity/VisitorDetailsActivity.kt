/*
 * Shows the details of one visit, taken from the Builder passed at launch, and lets the user sign
 * the visitor out. onCreate fills the views and sets the button label from whether the visit has a
 * pass. A visit with a pass is signed out by scanning it, and the scanned code goes through
 * handleCode; a visit without one is signed out after a confirmation dialog. Both paths end in
 * signOutVisitor, which sends the visit to VisitorManager and, on success, shows a completion
 * dialog that closes this screen.
 */
package com.pelvovik.srm.sentry.android.activity

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import com.pelvovik.core.android.activity.BarcodeScannerActivity
import com.pelvovik.core.android.activity.BuiltActivity
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.ImageDialogActivity
import com.pelvovik.core.android.model.entity.Visit
import com.pelvovik.core.android.service.VisitorManager
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.toPipedPieces
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.srm.sentry.android.R
import kotlinx.android.synthetic.main.activity_visitor_details.*

class VisitorDetailsActivity : BuiltActivity() {

    class Builder(val visit: Visit) : BuiltActivity.BuilderFor(VisitorDetailsActivity::class.java)

    private val visitorManager = VisitorManager.getInstance()

    private lateinit var visit: Visit

    // Created as a field initializer, so the launcher exists before the activity starts. A null
    // result does nothing; an error result is shown as a snackbar.
    private val scannerLauncher: ActivityResultLauncher<String> = BarcodeScannerActivity.launcherAndHandler(this) { result ->

        result?.onSuccess(::handleCode)
        result?.onError(::showSnackBar)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visitor_details)
        backButton.setOnClickListener {
            onBackPressed()
        }

        signOutButton.setOnClickListener { signOutClicked() }

        // Any code supplied by this debug binding goes through handleCode, just as a scanned code
        // would.
        DebugActivity.bindIfEnabledTo(this, signOutButton) {
            handleCode(it)
        }

        DebugActivity.whenEnabled {
            titleTextView.setOnLongClickListener {
                DebugActivity.toast(visit)
                true
            }
        }

        (superBuilder as Builder).let {

            // Sets the lateinit field that signOutClicked reads, so the sign-out button only works
            // once this line has run.
            visit = it.visit

            // A visit without visitor details throws here, so onCreate fails before any view is
            // filled.
            val visitor = visit.visitor ?: throw Exception("Visit has no visitor details.")
            val phone = visitor.phone
            val photoUrl = visitor.photoUrl
            val idImageUrl = visitor.identificationUrl
            val vehicle = visitor.vehicleRegistration
            val notes = visit.notes

            nameValueText.text = visitor.displayName
            companyNameValueText.text = visitor.company
            phoneNoValueText.text = getString(R.string.text_phone_number_format, phone?.prefix, phone?.number)

            // A null or empty value is shown as "-", and the same rule applies to the notes below.
            vehicleRegistrationValueText.text = if (vehicle.isNullOrEmpty()) "-" else vehicle
            visitorTypeValueText.text = visit.visitor?.visitorType

            notesValueText.text = if(notes.isNullOrEmpty()) "-" else notes

            image_add_profile_button.glideBind(photoUrl, this)

            // This button is visible only when the visit has a non-blank photo URL, and gone when
            // the URL is null or blank.
            addProfilePhotoButton.visibleOrGone(photoUrl.isNullOrBlank().not())

            image_add_ic_button.glideBind(idImageUrl, this)

            addICPhotoButton.visibleOrGone(idImageUrl.isNullOrBlank().not())

            // if visit has pass attached to it the button will say scan out
            // when the button is clicked a pass scanner comes up to handle scan out
            // else the button will say sign out
            // and when clicked then a dialog will come up in order to confirm the sign out
            // without scan in a pass

            if (visit.passId != null) {
                signOutButton.text = getString(R.string.button_scan_out)
            } else {
                signOutButton.text = getString(R.string.button_sign_out)
            }

        }

    }


    private fun signOutClicked() {
        // Visits with a pass are signed out by scanning the pass
        if (visit.passId != null) {
            scannerLauncher.launch(
                getString(R.string.button_scan_out)
            )
        } else {
            // regular signout and it sends a dialog
            DialogActivity.OldBuilder().also {
                it.title = getString(R.string.dialogue_title_sign_visitor_out)
                it.message = getString(
                    R.string.dialogue_visitor_sign_out_confirmation_text,
                    visit.visitor?.displayName
                )
                it.negativeString = getString(R.string.dialogue_button_cancel)
                it.positiveString = getString(R.string.dialogue_button_confirm)
                // Both actions call finishActivity with BUILT_ACTIVITY to close the dialog; the
                // confirm action closes it before starting the sign-out.
                it.negativeAction = {
                    finishActivity(BUILT_ACTIVITY)
                }
                it.positiveAction = {
                    finishActivity(BUILT_ACTIVITY)
                    signOutVisitor()
                }
                it.isBackAllowed = true
            }.startFrom(this)
        }

    }

    private fun signOutVisitor(passId: String? = null) {
        // Reads the visit from the builder and copies it with passId replaced by the argument.
        // From the dialog path the argument is null, so the visit is sent with no pass.
        val visit = (superBuilder as Builder).visit.copy(passId = passId)

        // A visit without an id throws before any progress is shown or any request is sent.
        val visitId = visit.id ?: throw Exception("Visit has no ID.")

        showProgress(true)

        visitorManager.visitorSignOut(visitId, visit).subscribeOnceUI {

            // The progress indicator is hidden when the single response arrives, whether it
            // succeeds or fails.
            showProgress(false)

            it.onSuccess {
                showSuccessMessage()
            }

            it.onError {
                showSnackBar(getString(R.string.notification_cannot_sign_out_visitor))
            }

        }
    }

    private fun showSuccessMessage() {

        after(100) {
            ImageDialogActivity.forCompletedVisitor(true).let {
                // Closing the completion dialog finishes both the dialog and this activity.
                it.closeAction = {
                    it.finish()
                    finish()
                }
                it.startFrom(this)
            }
        }
    }

    private fun handleCode(code: String) {
        // Only the piece at index 1 of the result of toPipedPieces is used as the pass id. If
        // there is no such piece, an invalid-pass message is shown and no sign-out request is
        // made.
        val pass = code.toPipedPieces().getOrNull(1)
        if (pass != null) {
            signOutVisitor(pass)
        } else {
            showSnackBar(getString(R.string.text_invalid_pass_id_scanned))
        }
    }

}
