/*
 * Uses the shared text-entry layout as an incident form. The typed text is trimmed, wrapped in an
 * Event and posted through the regions API, with a progress spinner shown while the request runs.
 * On success a long toast appears and the screen closes. On error the message shows as a snackbar
 * and the screen stays open, so the same text can be sent again.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

/**
 * Reports an incident: its description is sent to the API, then the screen closes with a message.
 */
class IncidentReportActivity : SRBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_entry)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleTextView).setText(R.string.incident_label)
        val editText = findViewById<EditText>(R.id.editText).apply { setHint(R.string.incident_description) }
        findViewById<Button>(R.id.okButton).apply {
            setText(R.string.button_send)
            setOnClickListener {
                val description = editText.text.toString().trim()
                // Blank or whitespace-only input sends nothing and shows no message, because
                // trimming reduces it to empty.
                if (description.isEmpty()) return@setOnClickListener
                showProgress(true)
                NetworkServices.getInstance().regionsAPI.reportIncident(Event(general = Event.General(description = description)))
                    .subscribeOnceUI { result ->
                        showProgress(false)
                        // The toast is shown before finish(), so the confirmation appears as the
                        // screen goes away.
                        result.onSuccess {
                            Toast.makeText(this@IncidentReportActivity, R.string.incident_sent, Toast.LENGTH_LONG).show()
                            finish()
                        }
                        result.onError(::showSnackBar)
                    }
            }
        }
    }
}
