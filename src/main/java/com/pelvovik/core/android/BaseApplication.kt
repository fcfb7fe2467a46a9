/*
 * Base Application for apps built on the core library; subclasses supply the app, its
 * configuration and the launch intent. onCreate stores the instance for static access, tracks
 * which activity is resumed and reloads user data when a login is kept from before. onNotification
 * uses that tracked activity to choose between an in-app message through
 * onNotificationWithActivity and a status-bar notification that opens the app.
 */
package com.pelvovik.core.android

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.pelvovik.core.android.activity.IncidentReportActivity
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.ExternalAppConfiguration
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.notifications.NotificationParams
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import io.reactivex.subjects.PublishSubject

/**
 * Common application base of the apps: identity, login handling, notifications and the items to
 * show on the map.
 */
abstract class BaseApplication : Application() {
    companion object {
        /**
         * Set in onCreate; reading it earlier throws, since it is lateinit.
         */
        @JvmStatic
        lateinit var instance: BaseApplication
    }

    abstract val app: App
    abstract val configFlags: ExternalAppConfiguration
    abstract fun launchIntentForApp(): Intent

    /**
     * Brings a logged out activity to a login; null leaves it as it is.
     */
    open val correctLoggedIn: ((activity: SRBaseActivity) -> Unit)? = null

    /**
     * The configuration in force.
     */
    val appFlags get() = configFlags

    /**
     * A PublishSubject passes items only to those subscribed when they are emitted; nothing is
     * replayed to later subscribers.
     */
    val itemsToShowOnMap: PublishSubject<TaskItem> = PublishSubject.create()

    /**
     * The resumed activity, if any.
     */
    private var resumedActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // These callbacks keep resumedActivity on the activity in the foreground, and null while
        // none is.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { resumedActivity = activity }
            // Cleared only when the paused activity is the one recorded, so an entry set by
            // another activity's resume is kept.
            override fun onActivityPaused(activity: Activity) { if (resumedActivity == activity) resumedActivity = null }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // A user kept from an earlier run gets the same reload as a fresh login.
        if (PersistenceServices.getInstance().isLoggedIn) onLogin()
    }

    /**
     * Reloads what belongs to the user: region and company, then tasks.
     */
    open fun onLogin() {
        // Region is refreshed before tasks are asked for.
        RegionManager.getInstance().refresh()
        TaskManager.getInstance().refreshTasks()
    }

    open fun activityDoesTaskChecking(activity: Activity) = false

    /**
     * Shows title and message joined by ": ", skipping a null one: title "Gate" and no message
     * give "Gate"; an activity that is not an SRBaseActivity shows nothing.
     */
    open fun onNotificationWithActivity(notificationParams: NotificationParams, activity: Activity) {
        (activity as? SRBaseActivity)?.showSnackBar(
            listOfNotNull(notificationParams.title, notificationParams.message).joinToString(": ")
        )
    }

    /**
     * Shown over the resumed activity, else posted to the status bar, opening the app.
     */
    fun onNotification(notificationParams: NotificationParams) {
        // A resumed activity takes the notification and the status bar is left alone.
        resumedActivity?.let { return onNotificationWithActivity(notificationParams, it) }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android O on; creating one whose id already exists does not add a
        // second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel("notifications", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // Request code 0 for every notification, so all of them share one PendingIntent to the
        // launch intent.
        val intent = PendingIntent.getActivity(this, 0, launchIntentForApp(), PendingIntent.FLAG_IMMUTABLE)
        // The id comes from the params' hashCode, so params with equal hash codes post into one
        // slot and the later replaces the earlier.
        manager.notify(
            notificationParams.hashCode(),
            NotificationCompat.Builder(this, "notifications")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(notificationParams.title)
                .setContentText(notificationParams.message)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build()
        )
    }

    /**
     * Plain startActivity: no result comes back to the caller.
     */
    fun launchIncidentReportActivity(activity: Activity) {
        activity.startActivity(Intent(activity, IncidentReportActivity::class.java))
    }
}
