/*
 * Stand-in for the synthetic view properties that the kotlin-android-extensions compiler plugin
 * makes from layout activity_visitor_details. That plugin cannot run in this build (see README), so
 * each property here is the findViewById of its id, under the plugin's package and names.
 */
package kotlinx.android.synthetic.main.activity_visitor_details

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.srm.sentry.android.R

/**
 * Each property calls findViewById again on every read. The plugin's synthetic properties instead
 * keep views they have already found in a per-activity cache map.
 */
val Activity.backButton: ImageButton get() = findViewById(R.id.backButton)
val Activity.signOutButton: Button get() = findViewById(R.id.signOutButton)
val Activity.titleTextView: TextView get() = findViewById(R.id.titleTextView)
val Activity.nameValueText: TextView get() = findViewById(R.id.nameValueText)
val Activity.companyNameValueText: TextView get() = findViewById(R.id.companyNameValueText)
val Activity.phoneNoValueText: TextView get() = findViewById(R.id.phoneNoValueText)
val Activity.vehicleRegistrationValueText: TextView get() = findViewById(R.id.vehicleRegistrationValueText)
val Activity.visitorTypeValueText: TextView get() = findViewById(R.id.visitorTypeValueText)
val Activity.notesValueText: TextView get() = findViewById(R.id.notesValueText)
val Activity.image_add_profile_button: ImageView get() = findViewById(R.id.image_add_profile_button)
val Activity.addProfilePhotoButton: View get() = findViewById(R.id.addProfilePhotoButton)
val Activity.image_add_ic_button: ImageView get() = findViewById(R.id.image_add_ic_button)
val Activity.addICPhotoButton: View get() = findViewById(R.id.addICPhotoButton)
