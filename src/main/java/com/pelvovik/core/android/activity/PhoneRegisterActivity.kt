/*
 * Registers this phone with the API using the text-entry layout. The name field is prefilled with
 * Build.MODEL as a default. The name is sent exactly as typed, wrapped in a DeviceInfo, and the
 * DeviceInfo the API returns replaces the stored one in PersistenceServices before RESULT_OK is
 * set. A failure shows a snackbar and keeps the screen open.
 */
package com.pelvovik.core.android.activity

import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.DeviceInfo
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

/**
 * Registers this device, by the name given, with the API and stores what comes back. Leaving
 * without registering gives RESULT_CANCELED.
 */
class PhoneRegisterActivity : SRBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_entry)
        // ALLOW keeps resume from running checkState while the device is being registered.
        setAppStatePolicy(AppStatePolicy.ALLOW)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleTextView).setText(R.string.register_title)
        val editText = findViewById<EditText>(R.id.editText).apply { setText(Build.MODEL) }
        findViewById<Button>(R.id.okButton).apply {
            setText(R.string.button_register)
            setOnClickListener {
                showProgress(true)
                NetworkServices.getInstance().regionsAPI.registerDevice(DeviceInfo(name = editText.text.toString()))
                    .subscribeOnceUI { result ->
                        showProgress(false)
                        result.onSuccess {
                            // The returned DeviceInfo is stored rather than the one sent, so
                            // anything the server fills in is kept.
                            PersistenceServices.getInstance().deviceInfo = it
                            setResult(RESULT_OK)
                            finish()
                        }
                        result.onError(::showSnackBar)
                    }
            }
        }
    }
}
