/*
 * Simulates the device's activity handling for Robolectric tests. A stack pairs each
 * ActivityController with the request code its activity was started with, and top is always the
 * last entry. settle is the centre: after idle lets pending work run, it looks at the top activity
 * and either answers a new permission request, answers an intent meant for another app through
 * otherApps, pushes an activity of this app, or pops a finished one and delivers its result below,
 * repeating until the top is steady, then calls onScreen. click settles after every tap, while
 * type only sets text.
 */
package com.pelvovik.srm.sentry.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Plays the host's part for the app under Robolectric, as the device would: it starts the
 * activities the app starts, keeps them in a stack, hands each finished one's result back to the
 * one below, and waits for background work.
 */
class Host {
    /**
     * Called with each activity that comes to the top and stays there.
     */
    var onScreen: (Activity) -> Unit = {}

    /**
     * Each entry is a controller and the request code it was started with; -1 means nothing below
     * waits for its result.
     */
    private val stack = mutableListOf<Pair<ActivityController<*>, Int>>()
    /**
     * The permission request last answered; Robolectric keeps returning the last request, so
     * comparing by identity keeps settle from answering the same one twice.
     */
    private var answered: Any? = null

    /**
     * Answers what the app asks of other apps (the system camera, say); null cancels.
     */
    var otherApps: (Intent) -> Intent? = { null }

    /**
     * The user's answer to each permission request.
     */
    var grantPermissions = true

    val app = RuntimeEnvironment.getApplication() as SentryApplication
    /**
     * stack.last() throws on an empty stack, so this holds only after launch and until the last
     * activity has finished.
     */
    val top: Activity get() = stack.last().first.get()
    val activities: List<Activity> get() = stack.map { it.first.get() }

    init {
        // The device's clock shows the time of day (Robolectric's starts near 0) and its location is on.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    /**
     * Starts the app through its manifest's launcher intent.
     */
    fun launch(): Activity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // !! fails when the manifest has no launcher activity for this package.
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        start(intent.setClassName(info.packageName, info.name), -1)
        return top
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent, requestCode: Int) {
        // The covered top is paused and stopped; it is restarted when the screen above it
        // finishes.
        stack.lastOrNull()?.first?.pause()?.stop()
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start and resume and makes the window visible; the new controller is
        // pushed with its request code.
        stack += Robolectric.buildActivity(type, intent).setup() to requestCode
        settle()
    }

    /**
     * Runs what is pending, then follows what the top activity started or ended, until nothing
     * changes.
     */
    fun settle() {
        idle()
        val activity = top
        // Taking the next started intent also removes it from the shadow's queue, so each start is
        // followed once; a plain startActivity shows up here too, with request code -1.
        val started = shadowOf(activity).nextStartedActivityForResult
        val asked = shadowOf(activity).lastRequestedPermission
        when {
            // A request not yet answered is granted or refused per grantPermissions, and the
            // result goes straight to the activity's onRequestPermissionsResult.
            asked != null && asked !== answered -> {
                answered = asked
                if (grantPermissions) shadowOf(app).grantPermissions(*asked.requestedPermissions)
                val result = if (grantPermissions) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
                settle()
            }
            // An intent with no component, or one for another package, goes to otherApps; a result
            // is delivered only when it was started for one, RESULT_OK with the answer or
            // RESULT_CANCELED when the answer is null.
            started != null && started.intent.component?.packageName != app.packageName -> {
                val answer = otherApps(started.intent)
                if (started.requestCode != -1) {
                    shadowOf(activity).callOnActivityResult(started.requestCode, if (answer == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, answer)
                }
                settle()
            }
            // Any other start is an activity of this app: start pushes it and settles again.
            started != null -> start(started.intent, started.requestCode)
            activity.isFinishing -> {
                val (controller, requestCode) = stack.removeAt(stack.size - 1)
                controller.pause().stop().destroy()
                // Activities lower down that finished while covered are destroyed and dropped too,
                // so the next top is one still alive.
                stack.removeAll { (below, _) -> below.get().isFinishing.also { if (it) below.destroy() } }
                if (stack.isEmpty()) return
                val below = stack.last().first
                // The revealed activity is restarted and gets the result before resume, the order
                // in which onActivityResult comes before onResume.
                below.restart()
                if (requestCode != -1) {
                    shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
                }
                below.resume()
                settle()
            }
            else -> onScreen(activity)
        }
    }

    /**
     * Lets time pass: background work ends and the main thread runs what it posted.
     */
    fun idle() {
        // Eight rounds of 40 ms on the main looper's clock and in real time, 320 ms in all, give
        // background threads time to post back; the final idle runs whatever they posted last.
        repeat(8) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            Thread.sleep(40)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * As when the user leaves the top screen and comes back.
     */
    fun reopen() {
        // Replays onPause, onStop, onRestart, onStart and onResume on the same instance.
        stack.last().first.pause().stop().restart().resume()
        settle()
    }

    /**
     * findViewById on the top activity; the cast to T is unchecked.
     */
    fun <T : View> view(id: Int): T = top.findViewById(id)

    fun click(id: Int) {
        view<View>(id).performClick()
        settle()
    }

    fun type(id: Int, text: String) {
        // Sets the text without settling; what it causes shows only after the next click or
        // settle.
        view<TextView>(id).text = text
    }

    /**
     * The texts on screen, in the order of the views.
     */
    fun texts(view: View = top.window.decorView): List<String> = when {
        // Hidden subtrees add nothing; groups are walked in child order, and any TextView, buttons
        // and edit fields included, adds its non-blank text.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
