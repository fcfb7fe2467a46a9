/*
 * Gives the sentry activities a state check that runs in order through location services, device
 * registration and login, and stops at the first check that fails. A device without stored device
 * info is sent to phone registration. Cancelling that screen finishes the activity that launched
 * it.
 */
package com.pelvovik.srm.sentry.android.activity

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import com.pelvovik.core.android.activity.PhoneRegisterActivity
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.service.PersistenceServices

abstract class SentryBaseActivity : SRBaseActivity() {
    override fun checkState() {
        if (!checkLocationServicesState()) return
        if (!checkRegisteredState()) return
        checkLoggedInState()
    }

    /** Indicates if phone is registered.
     *  Starts the registration screen if it is not.
     */
    private fun checkRegisteredState(): Boolean {
        val registered = PersistenceServices.instance.deviceInfo != null

        // An activity that is already finishing does not open registration, but the method still
        // reports the device as unregistered.
        if (!registered && !isFinishing) {
            correctRegisteredState()
        }
        return registered
    }

    private fun correctRegisteredState() {
        registerLauncher.launch(Intent(this, PhoneRegisterActivity::class.java))
    }

    /**
     * This is a field initializer because AndroidX requires activity result launchers to be
     * registered before the activity is started.
     */
    private val registerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_CANCELED) {
            finish()
        }
    }
}
