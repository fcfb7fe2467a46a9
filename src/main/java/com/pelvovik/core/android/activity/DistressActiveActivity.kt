package com.pelvovik.core.android.activity

/**
 * The screen of an active distress alert. Notifications that arrive while it is open go through
 * the app's onNotificationWithActivity like any other.
 */
class DistressActiveActivity : SRBaseActivity()
