/*
 * Configures the shared application base for the sentry app: it names the app, supplies a fixed
 * set of feature flags, uses the splash screen as the launch intent and marks MainActivity as the
 * activity that does task checking. After the base login handling it refreshes all visitor data.
 * When the logged-in state needs correcting, it opens the login screen through the calling
 * activity's own launcher.
 */
package com.pelvovik.srm.sentry.android

import android.app.Activity
import android.content.Intent
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.activity.DistressActiveActivity
import com.pelvovik.core.android.activity.LoginActivity
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.ExternalAppConfiguration
import com.pelvovik.core.android.notifications.NotificationParams
import com.pelvovik.core.android.service.VisitorManager
import com.pelvovik.srm.sentry.android.activity.MainActivity
import com.pelvovik.srm.sentry.android.activity.SplashActivity

class SentryApplication : BaseApplication() {
    override val app = App.SENTRY
    override val correctLoggedIn: ((activity: SRBaseActivity) -> Unit)? = { activity ->
        activity.loginLauncher.launch(Intent(activity, LoginActivity::class.java).apply {
            // This sets a static value on LoginActivity, not an intent extra, so it is in place
            // before the launch and stays set until something changes it.
            LoginActivity.launchSettings = "Login by ID"
        })
    }

    override fun onLogin() {
        super.onLogin()
        // Runs after super so that the base login handling finishes before visitors are refreshed.
        VisitorManager.instance.refreshAll()
    }

    /**
     * The booleans are positional, so their meaning follows the order of
     * ExternalAppConfiguration's constructor parameters; add or reorder them with care.
     */
    override val configFlags = ExternalAppConfiguration(
        true, true, true, false, false,
        true, true, true, false, false,
        true, true, true, true, false,
        true, true, false, true, true,
        false, false, false, true, false,
        true, false, false, false, false,
        false, false, false, false
    )

    override fun activityDoesTaskChecking(activity: Activity) = activity is MainActivity

    override fun launchIntentForApp() = Intent(this, SplashActivity::class.java)

    override fun onNotificationWithActivity(
        notificationParams: NotificationParams,
        activity: Activity
    ) =
        when (activity) {
            is DistressActiveActivity -> {
                super.onNotificationWithActivity(notificationParams, activity)
            }

            else -> super.onNotificationWithActivity(notificationParams, activity)
        }
}
