/*
 * Uses the shared text-entry layout as a login form. The trimmed id is looked up through the
 * regions API, and the returned user is stored in PersistenceServices. RESULT_OK is then set,
 * which a caller such as SRBaseActivity's loginLauncher acts on. ALLOW keeps resume from running
 * checkState, with its location and logged-in checks, while no user is stored yet.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

/**
 * Logs in by the user's id: the user is fetched from the API and stored, then the screen goes back
 * with OK. An unknown id leaves the screen open with a message.
 */
class LoginActivity : SRBaseActivity() {

    /**
     * Held process-wide and set from outside the screen. It outlives any one login screen and
     * keeps its value until replaced; when null, the built-in login title is used.
     */
    companion object {
        /**
         * How to log in, shown as the screen's title.
         */
        var launchSettings: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_entry)
        setAppStatePolicy(AppStatePolicy.ALLOW)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleTextView).text = launchSettings ?: getString(R.string.login_title)
        val editText = findViewById<EditText>(R.id.editText).apply { setHint(R.string.login_user_id) }
        findViewById<Button>(R.id.okButton).apply {
            setText(R.string.button_login)
            setOnClickListener {
                val id = editText.text.toString().trim()
                if (id.isEmpty()) return@setOnClickListener
                showProgress(true)
                NetworkServices.getInstance().regionsAPI.getUser(id).subscribeOnceUI { result ->
                    showProgress(false)
                    result.onSuccess {
                        // Stored before setResult and finish, so the user is already in place when
                        // RESULT_OK is handled.
                        PersistenceServices.getInstance().user = it
                        setResult(RESULT_OK)
                        finish()
                    }
                    result.onError {
                        // Only an APIError with HTTP status 404 counts as an unknown id; any other
                        // failure shows its own message.
                        if ((it as? APIError)?.status == 404) showSnackBar(R.string.login_unknown_user) else showSnackBar(it)
                    }
                }
            }
        }
    }
}
