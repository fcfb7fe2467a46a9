/*
 * Works as a pass-through launch screen: after base setup and two log lines it starts MainActivity
 * and finishes itself, so it does not stay in the back stack.
 */
package com.pelvovik.srm.sentry.android.activity

import android.content.Intent
import android.os.Bundle
import com.pelvovik.core.android.activity.SRBaseActivity
import java.util.Date

class SplashActivity : SentryBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setAppStatePolicy(SRBaseActivity.AppStatePolicy.ALLOW)

        log("onCreate called")
        log("Activity started on ${Date()}")

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
