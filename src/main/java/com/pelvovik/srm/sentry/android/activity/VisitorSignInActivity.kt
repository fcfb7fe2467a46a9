/*
 * Collects a visitor's details on a sign-in form and submits them to VisitorManager as a Visit.
 * Input arrives from several paths: typing, the country, visitor-type and previous-visitor
 * pickers, the image picker, and QR scans that prefill the form. Every path ends in validate,
 * which decides whether the sign-in button is enabled. The fields visitorPolicy, passID,
 * isPersonalBadge, the image fields and scanningForTempNotUserPerm are shared by these paths. When
 * the policy requires a pass and no personal badge was scanned, the button launches a scan for a
 * temporary pass, and only that scan leads to signIn.
 */
package com.pelvovik.srm.sentry.android.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.pelvovik.core.android.activity.BarcodeScannerActivity
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.ImageDialogActivity
import com.pelvovik.core.android.activity.PickImageActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.Country
import com.pelvovik.core.android.model.entity.PhoneNumber
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.Visit
import com.pelvovik.core.android.model.entity.Visitor
import com.pelvovik.core.android.model.extensions.visitorStringResource
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.service.VisitorManager
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.toPipedPieces
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.view.StubbornEditText
import com.pelvovik.srm.sentry.android.R

class VisitorSignInActivity : SentryBaseActivity() {

    /**
     * The manager is fetched once. visitorPolicy is a snapshot that onUpdatedSite replaces
     * whenever the site changes.
     */
    private val visitorManager = VisitorManager.getInstance()
    private var visitorPolicy = visitorManager.visitorPolicies

    /**
     * Both flags start true, so a policy that requires a photo keeps sign-in disabled until
     * setImage records one.
     */
    private var noImageID = true
    private var noImageProfile = true

    /**
     * Each image is kept either as base64 from the camera picker or as a URL from a visitor
     * record. setImage overwrites both fields together, so picking a new photo clears the URL and
     * prefilling clears the base64.
     */
    private var profileImageBase64: String? = null
    private var profileImageUrl: String? = null
    private var idImageBase64: String? = null
    private var idImageUrl: String? = null
    /**
     * Set by scans of T or P codes, and cleared by C or U scans and by a 422 sign-in failure.
     * signIn sends it only when the policy requires a pass.
     */
    private var passID: String? = null
    /**
     * True after a permanent-pass (P) scan. It lets the sign-in button skip the temporary-pass
     * scan.
     */
    private var isPersonalBadge: Boolean = false
    private var visitorType = "VISITOR"

    /**
     * Selects the branch taken in handleCode. It is true when the scan was started by the sign-in
     * button and false when it was started by the scanner image.
     */
    private var scanningForTempNotUserPerm = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visitor_sign_in)
        // Re-runs onUpdatedSite whenever the manager reports a site update, so the label, photo
        // buttons and validation follow the new policy.
        untilDestroy(subscribeUI(visitorManager.siteUpdated) { onUpdatedSite() })
        setUpOnClickListener()
        // Sends the layout's initial notes text through setNotes, the same path later edits take.
        setNotes(findViewById<TextView>(R.id.notesTextView).text.toString())
        findViewById<TextView>(R.id.visitorTypeTextView)?.text=
            visitorStringResource(visitorType)
        // In debug builds, the bound string is passed to handleCode, the same entry point a real
        // scan uses.
        findViewById<Button?>(R.id.signInButton)?.let {
            DebugActivity.bindIfEnabledTo(this, it) {
                handleCode(it)
            }
        }
        findViewById<ImageView>(R.id.scannerImage)?.let {
            DebugActivity.bindIfEnabledTo(this, it) {
                handleCode(it)
            }
        }

        // Each of these watchers calls validate after every edit, so the button state tracks the
        // input as it is typed.
        findViewById<StubbornEditText>(R.id.firstNameEditText)?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                validate()
            }
        })
        findViewById<StubbornEditText>(R.id.lastNameEditText)?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                validate()
            }
        })
        findViewById<StubbornEditText>(R.id.companyNameEditText)?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                validate()
            }
        })
        findViewById<StubbornEditText>(R.id.phoneNoEditText)?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                validate()
            }
        })
        // Vehicle registration is not part of the enable condition, but editing it still re-runs
        // validate.
        findViewById<StubbornEditText>(R.id.vehicleRegistrationEditText)?.addTextChangedListener(object :
            TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                validate()
            }
        })
        // If the user presses Next from the company field and no dial prefix is set yet, the
        // placeholder phone field becomes focusable and the country picker opens. Returning false
        // leaves the action unconsumed, so the default Next handling still runs.
        findViewById<StubbornEditText>(R.id.companyNameEditText)?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (findViewById<TextView?>(R.id.phonePrefixTextView)?.text.isNullOrBlank()) {
                    findViewById<StubbornEditText>(R.id.visitorPhoneNoTempLayout).isFocusableInTouchMode = true
                    countryCodeClicked()
                }
            }
            return@setOnEditorActionListener false
        }
        // Runs once at the end of setup, so the label, photo buttons and button state reflect the
        // current policy and the views wired above.
        onUpdatedSite()
    }

    override fun onResume() {
        super.onResume()
        // Asks the manager to refresh its data each time the screen returns to the foreground.
        visitorManager.refreshAll()
    }

    private fun setUpOnClickListener() {
        findViewById<ImageButton>(R.id.backButton)?.setOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.signInButton)?.setOnClickListener {
            signInClicked()
        }
        findViewById<ImageButton>(R.id.image_add_profile_button)?.setOnClickListener {
            profileTakePictureButtonClicked()
        }
        findViewById<ImageButton>(R.id.image_add_ic_button)?.setOnClickListener {
            idTakePictureButtonClicked()
        }
        findViewById<ImageButton>(R.id.visitor_remove_ic_image_button)?.setOnClickListener {
            idDeleteImageClicked()
        }
        findViewById<ImageButton>(R.id.visitor_remove_profile_image_button)?.setOnClickListener {
            profileDeleteImageClicked()
        }
        findViewById<ImageView>(R.id.scannerImage)?.setOnClickListener {
            scannerClicked()
        }
        findViewById<ImageView>(R.id.prevVisitorImage)?.setOnClickListener {
            prevVisitorClicked()
        }
        findViewById<StubbornEditText>(R.id.visitorPhoneNoTempLayout)?.setOnClickListener {
            countryCodeClicked()
        }
        findViewById<TextView>(R.id.phonePrefixTextView)?.setOnClickListener {
            countryCodeClicked()
        }
        findViewById<LinearLayout>(R.id.visitorTypeTextLayout)?.setOnClickListener {
            visitorTypeClicked()
        }
        findViewById<LinearLayout>(R.id.notesView)?.setOnClickListener {
            val notes = findViewById<TextView>(R.id.notesTextView).text.toString()
            EditItemActivity.forLongString(
                R.string.visitor_sign_in_title_enter_notes, notes
            ).apply {
                setOnSave { setNotes(it) }
            }.startFrom(this)
        }
    }

    /**
     * Chooses the button label from the same condition signInClicked uses. For example, if a pass
     * is required and a P code was scanned, isPersonalBadge is true and the label reads sign in
     * instead of scan pass.
     */
    fun onUpdatedSite() {
        visitorPolicy = visitorManager.visitorPolicies
        if (visitorPolicy.isPassRequired && !isPersonalBadge) {
            findViewById<Button>(R.id.signInButton)?.text=getString(R.string.button_scan_pass)
        } else {
            findViewById<Button>(R.id.signInButton)?.text=getString(R.string.button_sign_in)
        }
        findViewById<View>(R.id.addProfilePhotoButton)?.visibleOrGone(!visitorPolicy.isProfilePhotoNotAllowed)
        findViewById<View>(R.id.addICPhotoButton)?.visibleOrGone(!visitorPolicy.isIDPhotoNotAllowed)
        validate()
    }

    /**
     * Recomputes everything from the current views and flags on each call. It has no memory, so it
     * can be called as often as needed.
     */
    private fun validate() {
        val isFirstNameNotNullOrEmpty = !findViewById<StubbornEditText>(R.id.firstNameEditText)?.text.isNullOrEmpty()
        val isLastNameNotNullOrEmpty = !findViewById<StubbornEditText>(R.id.lastNameEditText)?.text.isNullOrEmpty()
        val isCompanyNameNotNullOrEmpty = !findViewById<StubbornEditText>(R.id.companyNameEditText)?.text.isNullOrEmpty()
        val isPhoneNoNotNullOrEmpty = !findViewById<StubbornEditText>(R.id.phoneNoEditText)?.text.isNullOrEmpty()
        // These two values block sign-in only when the policy requires a photo and none is
        // recorded.
        val isRequiredToShowIdAndNoPhotoId = visitorPolicy.isIDPhotoRequired && noImageID
        val isRequiredToShowPhotoProfileAndNoPhotoProfile = visitorPolicy.isProfilePhotoRequired && noImageProfile
        // True only when both the prefix and the number are blank. For example, a prefix with an
        // empty number gives false, but isPhoneNoNotNullOrEmpty still keeps the button disabled.
        val isEmptyPhoneNumber = findViewById<TextView?>(R.id.phonePrefixTextView)?.text.isNullOrBlank() && findViewById<StubbornEditText>(R.id.phoneNoEditText)?.text.isNullOrBlank()
        val isVisitorTypeSet = !findViewById<TextView>(R.id.visitorTypeTextView)?.text.isNullOrEmpty()
        // While the phone is entirely blank, a single placeholder field is shown; tapping it opens
        // the country picker. As soon as either part has text, the real prefix-and-number row is
        // shown instead.
        findViewById<LinearLayout?>(R.id.visitorPhoneNoLayout)?.visibleOrGone(!isEmptyPhoneNumber)
        findViewById<StubbornEditText>(R.id.visitorPhoneNoTempLayout)?.visibleOrGone(isEmptyPhoneNumber)
        findViewById<Button?>(R.id.signInButton)?.isEnabled =
            isFirstNameNotNullOrEmpty && isLastNameNotNullOrEmpty && isCompanyNameNotNullOrEmpty && isPhoneNoNotNullOrEmpty &&
                !isRequiredToShowPhotoProfileAndNoPhotoProfile && !isRequiredToShowIdAndNoPhotoId &&
                !isEmptyPhoneNumber && isVisitorTypeSet
    }

    /**
     * Preselects the country that matches the current prefix. The search matches country names
     * only, not dial codes. On success, the first chosen item is used and focus moves to the
     * number field.
     */
    private fun countryCodeClicked() {
        PickItemActivity.WithChoices(StaticData.getInstance().countries).apply {
            title = getString(R.string.visitor_title_select_country)
            chosen = listOfNotNull(getCountryFromDialCode())
            setAdapter {
                it.name.orEmpty()
            }
            setSubTextAdapter {
                it.dialCode.orEmpty()
            }
            setMatchesText { s, query ->
                s.name?.contains(query, ignoreCase = true) == true
            }
            setOnSuccess {
                countryChosen(this.chosen.first())
                findViewById<StubbornEditText>(R.id.phoneNoEditText)?.requestFocus()
            }
        }.startFrom(this)
    }

    /**
     * Runs on the UI thread because it touches views. It then re-validates, since a new prefix can
     * change isEmptyPhoneNumber.
     */
    private fun countryChosen(country: Country) {
        runOnUiThread {
            findViewById<TextView?>(R.id.phonePrefixTextView)?.text=country.dialCode
            validate()
        }
    }

    /**
     * Updates the stored type, which signIn uses, and the label, which validate reads, in a single
     * UI-thread step.
     */
    private fun visitorTypeChosen(visitorType: String) {
        runOnUiThread {
            this.visitorType = visitorType
            findViewById<TextView?>(R.id.visitorTypeTextView)?.text=
                visitorStringResource(visitorType)
            validate()
        }
    }

    /**
     * An empty list shows a snackbar here. prevVisitorClicked already checks for emptiness and
     * shows its own message, so this branch is reached only when it is called with an empty list
     * from elsewhere.
     */
    private fun choosePreviousVisitors(previousVisitors: List<Visitor>) {
        if (previousVisitors.size > 0) {
            PickItemActivity.WithChoices(previousVisitors).apply {
                title = getString(R.string.title_select_visitor)
                setAdapter { it.displayName }
                setSubTextAdapter { it.company.orEmpty() }
                setImageAdapter { it.photoUrl }
                setMatchesText { s, query ->
                    s.displayName.contains(query, ignoreCase = true)
                }
                setOnSuccess {
                    fillFormData(this.chosen.first())
                }
            }.startFrom(this)
        } else {
            showSnackBar(getString(R.string.text_no_results_found))
        }
    }

    /**
     * Uses the visitors the manager already holds. Nothing is fetched here.
     */
    private fun prevVisitorClicked() {
        visitorManager.visitors.let {
            if (it.isEmpty()) {
                showSnackBar(R.string.notification_no_fetch_prev_visitors)
            } else {
                choosePreviousVisitors(it)
            }
        }
    }

    private fun visitorTypeClicked() {
        // Returns silently when the site defines no allowable types, so the picker never opens
        // with a null list.
        val allowableVisitorTypes = VisitorManager.getInstance().siteData.allowableVisitorTypes ?: return
        PickItemActivity.WithChoices(allowableVisitorTypes).apply {
            title = getString(R.string.title_select_visitor)
            setAdapter {
                visitorStringResource(it.typeName)
            }
            setOnSuccess {
                visitorTypeChosen(chosen.first().typeName)
            }
        }.startFrom(this)
    }

    /**
     * Passing null for both the URL and the base64 resets this slot to its placeholder and sets
     * its no-image flag, which can disable sign-in again.
     */
    private fun idDeleteImageClicked() {
        findViewById<ImageButton>(R.id.image_add_ic_button)?.let {
            setImage(null, null, it, false)
        }
    }

    private fun profileDeleteImageClicked() {
        findViewById<ImageButton>(R.id.image_add_profile_button)?.let {
            setImage(null, null, it, true)
        }
    }

    /**
     * Requires a temporary pass unless a personal badge was scanned. Setting the flag before
     * launching routes the scan result to the temporary-pass branch of handleCode.
     */
    private fun signInClicked() {
        if (visitorPolicy.isPassRequired && !isPersonalBadge) {
            scanningForTempNotUserPerm = true
            scannerLauncher.launch(getString(R.string.button_scan_in))
        } else {
            signIn()
        }
    }

    private fun profileTakePictureButtonClicked() {
        getImage(true)
    }

    private fun idTakePictureButtonClicked() {
        getImage(false)
    }

    /**
     * Clears the flag so the scanned code is handled as a quick sign-in that prefills the form.
     */
    private fun scannerClicked() {
        scanningForTempNotUserPerm = false
        scannerLauncher.launch(null)
    }

    /**
     * The result may be null, in which case nothing happens. A success feeds handleCode and an
     * error is shown as a snackbar.
     */
    private val scannerLauncher = BarcodeScannerActivity.launcherAndHandler(this) { result ->
        result?.onSuccess { handleCode(it) }
        result?.onError { showSnackBar(it) }
    }

    /**
     * The first piece of a QR code selects one of these four types. Any other value is rejected as
     * invalid.
     */
    private val qrTypeUserVisitor = "C"
    private val qrTypeUserSecurity = "U"
    private val qrTypePassPermanent = "P"
    private val qrTypePassTemporary = "T"

    // QR content is pipe-separated: type|id|...
    fun handleCode(code: String) {
        // Piece layout: 0 type, 1 user or pass ID, 2 visitor ID (not read), 3 first name, 4 last
        // name, 5 phone prefix, 6 phone number. Missing pieces become null.
        val codeData = code.toPipedPieces()

        // getOrNull keeps short codes from throwing. A code with no second piece fails the null
        // check and is reported as invalid.
        val qrType = codeData.getOrNull(0)
        val qrUserId = codeData.getOrNull(1)

        if (null != qrUserId) {
            when {
                // In temporary-pass mode, only a T code is accepted. It records the pass ID,
                // clears the badge flag and signs in straight away.
                scanningForTempNotUserPerm -> {
                    if (qrType == qrTypeUserVisitor || qrType == qrTypeUserSecurity || qrType == qrTypePassPermanent) {
                        showSnackBar(R.string.visitor_management_error_scanned_quick_sign_in_when_need_temp)
                    } else if (qrType == qrTypePassTemporary) {
                        passID = qrUserId
                        isPersonalBadge = false
                        signIn()
                    } else {
                        showSnackBar(R.string.error_invalid_qr_code)
                    }
                }
                // Outside temporary-pass mode, a T code is refused because it only makes sense as
                // a pass for an already filled form.
                qrType == qrTypePassTemporary -> {
                    showSnackBar(R.string.visitor_management_error_scanned_temp_when_need_quick_sign_in)
                }
                else -> {
                    if (qrType == qrTypeUserVisitor || qrType == qrTypeUserSecurity || qrType == qrTypePassPermanent) {
                        // C maps to VISITOR, while U and P both map to SECURITY. This type is only
                        // used in the fallback visitor built from the QR pieces.
                        val finalType = if (qrType == qrTypeUserVisitor) "VISITOR" else "SECURITY"
                        val firstName = codeData.getOrNull(3)
                        val lastName = codeData.getOrNull(4)
                        // Builds the fallback visitor from the name and phone pieces. It fills the
                        // form when the server lookup fails, or when a pass has no visitor
                        // attached.
                        val visitorPhoneNumber = PhoneNumber.fromPrefixAndNumber(codeData.getOrNull(5), codeData.getOrNull(6))
                        val defaultVisitor =
                            Visitor(
                                null,
                                finalType,
                                null,
                                null,
                                null,
                                visitorPhoneNumber,
                                firstName,
                                lastName,
                            )
                        // A user code clears any earlier pass, then fetches the user and converts
                        // it with getVisitorFromUser.
                        if (qrType == qrTypeUserVisitor || qrType == qrTypeUserSecurity) {
                            passID = null
                            isPersonalBadge = false
                            visitorManager.getUser(qrUserId).subscribeOnceUI { result ->
                                result.onSuccess { fillFormData(getVisitorFromUser(it)) }
                                result.onError {
                                    fillFormData(defaultVisitor)
                                    showSnackBar(R.string.notification_no_fetch_user_profile)
                                }
                            }
                        }
                        // A permanent pass keeps its own ID as passID and marks a personal badge,
                        // so signInClicked will sign in directly.
                        if (qrType == qrTypePassPermanent) {
                            passID = qrUserId
                            isPersonalBadge = true
                            visitorManager.getPass(qrUserId).subscribeOnceUI { result ->
                                result.onSuccess {
                                    fillFormData(it.visitor ?: defaultVisitor)
                                }
                                result.onError {
                                    fillFormData(defaultVisitor)
                                    showSnackBar(R.string.notification_no_fetch_visitor_profile)
                                }
                            }
                        }
                        // The button's label follows the pass just scanned or cleared.
                        onUpdatedSite()
                    } else {
                        showSnackBar(R.string.error_invalid_qr_code)
                    }
                }
            }
        } else {
            showSnackBar(R.string.error_invalid_qr_code)
        }
    }

    /**
     * A null visitor leaves the form unchanged. Otherwise every field is overwritten, including
     * with null values.
     */
    fun fillFormData(visitor: Visitor?) {
        if (null == visitor) {
            return
        }
        // Used only when the visitor has no prefix, as the country code from which the dial code
        // is looked up.
        val country = visitor.phone?.country.orEmpty()

        findViewById<StubbornEditText>(R.id.firstNameEditText)?.setText(visitor.firstName)
        findViewById<StubbornEditText>(R.id.lastNameEditText)?.setText(visitor.lastName)
        findViewById<StubbornEditText>(R.id.companyNameEditText)?.setText(visitor.company)
        findViewById<StubbornEditText>(R.id.vehicleRegistrationEditText)?.setText(visitor.vehicleRegistration)
        findViewById<StubbornEditText>(R.id.phoneNoEditText)?.setText(visitor.phone?.number)
        // If the prefix is blank, the dial code comes from the country code through StaticData. If
        // that lookup finds nothing, the prefix is set to null and the phone counts as empty
        // unless a number is present.
        findViewById<TextView>(R.id.phonePrefixTextView).text=
            if (visitor.phone?.prefix.isNullOrBlank()) {
                getDialCodeFromCode(country)
            } else {
                visitor.phone?.prefix
            }
        // A null type keeps the type that is already selected.
        visitor.visitorType?.let {
            visitorTypeChosen(it)
        }
        // The photo and ID URLs are passed even when null. That clears any earlier image and
        // base64 in the slot and updates the matching no-image flag.
        visitor.photoUrl.let {
            setImage(it, null, findViewById(R.id.image_add_profile_button), true)
        }
        visitor.identificationUrl.let {
            setImage(it, null, findViewById(R.id.image_add_ic_button), false)
        }
    }

    /**
     * isProfile true means the profile photo, false means the ID photo. The state records a
     * URL or base64 data, and validate reads the no-image flag.
     */
    private fun setImage(
        imageUrl: String?,
        base64: String?,
        imageButton: ImageButton,
        isProfile: Boolean
    ) {
        // The first value of the pair is the slot's remove button and the second is its
        // placeholder drawable.
        val removeButtonAndPlaceholder = if (isProfile) Pair(
            R.id.visitor_remove_profile_image_button,
            R.drawable.icon_upload_profile
        ) else
            Pair(
                R.id.visitor_remove_ic_image_button,
                R.drawable.ic_icon_upload_ic
            )
        // The no-image flag treats blank strings as missing. The drawing branches below test only
        // for null.
        val isNoImage = imageUrl.isNullOrBlank() && base64.isNullOrBlank()
        findViewById<ImageButton>(removeButtonAndPlaceholder.first)?.visibleOrGone(!isNoImage)
        if (isProfile) {
            noImageProfile = isNoImage
            profileImageBase64 = base64
            profileImageUrl = imageUrl
        } else {
            noImageID = isNoImage
            idImageBase64 = base64
            idImageUrl = imageUrl
        }
        // Base64 takes priority over a URL. A URL alone is loaded with the placeholder shown while
        // loading. With neither, the pending Glide request is cleared so a late load cannot
        // replace the placeholder.
        if (null == imageUrl && null == base64) {
            Glide.with(this).clear(imageButton)
            imageButton.setImageResource(removeButtonAndPlaceholder.second)
        } else if (null == base64) {
            Glide.with(imageButton).load(imageUrl).placeholder(removeButtonAndPlaceholder.second).into(imageButton)
        } else {
            Glide.with(imageButton).load(base64ToByteArray(base64)).into(imageButton)
        }
        // Re-validates because the no-image flag may have changed.
        validate()
    }

    /**
     * Opens the picker on the camera with a square crop. The output string goes in as base64 with
     * a null URL, which replaces any prefilled URL for that slot.
     */
    private fun getImage(isProfile: Boolean) {
        PickImageActivity.Builder().apply {
            title = getString(R.string.visitor_select_image)
            selectFromCameraNotGallery = true
            cropAsSquareNotRectangle = true
            setOutputString {
                val imageButtonId = if (isProfile) R.id.image_add_profile_button else R.id.image_add_ic_button
                setImage(null, it, findViewById(imageButtonId), isProfile)
            }
        }.startFrom(this)
    }

    /**
     * Reads the views directly and does not re-run validate. It relies on the button being
     * disabled while the form is incomplete.
     */
    private fun signIn() {
        val siteData = visitorManager.siteData
        val firstName = findViewById<StubbornEditText>(R.id.firstNameEditText).text.toString()
        val lastName = findViewById<StubbornEditText>(R.id.lastNameEditText).text.toString()
        val companyName = findViewById<StubbornEditText>(R.id.companyNameEditText).text.toString()
        // The country code is derived by looking up the typed prefix, so it is null when no
        // country matches.
        val phoneNo = PhoneNumber(
            getCountryFromDialCode()?.code,
            findViewById<TextView>(R.id.phonePrefixTextView).text.toString(),
            findViewById<StubbornEditText>(R.id.phoneNoEditText).text.toString()
        )
        val vehicleReg =
            findViewById<StubbornEditText>(R.id.vehicleRegistrationEditText).text.toString()

        val visitor = Visitor(
            null,
            visitorType,
            vehicleReg,
            profileImageUrl,
            idImageUrl,
            phoneNo,
            firstName,
            lastName,
            null,
            profileImageBase64,
            idImageBase64,
            companyName
        )
        // Sends the scanned pass ID only when the policy requires one. This shadows the field, so
        // the field keeps its value for later attempts.
        val passID = if (visitorPolicy.isPassRequired) passID else null
        val visit = Visit(
            null,
            null,
            siteData.siteID,
            siteData.siteName,
            passID,
            visitor,
            null,
            null,
            null,
            findViewById<TextView>(R.id.notesTextView).text.toString()
        )
        // The progress indicator is turned off in the callback before success or error is handled.
        showProgress(true)
        visitorManager.visitorSignIn(visit).subscribeOnceUI { result ->
            showProgress(false)
            result.onSuccess {
                showSuccessMessage()
            }
            result.onError {
                showSnackBar(it.localizedMessage)
                // On a 422 status, the pass and badge state are dropped and the label is
                // recomputed, so the next tap asks for a new pass scan.
                if ((it as? APIError)?.status == 422) {
                    this.passID = null
                    isPersonalBadge = false
                    onUpdatedSite()
                }
            }
        }
    }

    fun showSuccessMessage() {
        // Waits 100 ms, then shows the completion dialog. Its close action finishes both the
        // dialog and this activity.
        after(this, 100L) {
            ImageDialogActivity.forCompletedVisitor(true).apply {
                closeAction = {
                    it.finish()
                    finish()
                }
            }.startFrom(this)
        }
    }

    private fun getCountryFromDialCode(): Country? {
        // An empty string is used when the prefix view is missing, so the lookup still receives a
        // non-null dial code.
        val dialCode = findViewById<TextView?>(R.id.phonePrefixTextView)?.text?.toString() ?: ""
        return StaticData.getInstance().getCountryFromDialCode(dialCode)
    }

    private fun getDialCodeFromCode(code: String): String? {
        return StaticData.getInstance().getCountryFromCode(code)?.dialCode
    }

    /**
     * Customers or clients become VISITOR and all other users become SECURITY. Names and company
     * fall back to empty strings, while the phone and photo may stay null, which clears those
     * parts of the form.
     */
    fun getVisitorFromUser(user: User): Visitor {
        val type = if (user.isCustomerOrClient) "VISITOR" else "SECURITY"
        val firstName = user.general?.firstName.orEmpty()
        val lastName = user.general?.lastName.orEmpty()
        val company = user.displayCompany().orEmpty()
        val phoneNumber = user.general?.phoneNumber
        val photoUrl = user.general?.photoUrl
        return Visitor(null, type, null, photoUrl, null, phoneNumber, firstName, lastName, null, null, null, company)
    }

    /**
     * Used both for the layout's initial text and for notes saved from the editor.
     */
    fun setNotes(notes: String?) {
        findViewById<TextView>(R.id.notesTextView).setTextOrGone(notes)
    }
}
