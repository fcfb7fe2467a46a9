/*
 * Delays a block on the main thread's Handler; the Activity overload checks finishing and
 * destroyed state when the delay ends, not when posting.
 */
package com.pelvovik.core.android.util

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * Runs the block on the main thread after the delay.
 */
fun after(millis: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, millis)
}

/**
 * As after(millis, block), skipped when the activity is finishing or gone by then.
 */
fun after(activity: Activity, millis: Long, block: () -> Unit) = after(millis) {
    if (!activity.isFinishing && !activity.isDestroyed) block()
}
