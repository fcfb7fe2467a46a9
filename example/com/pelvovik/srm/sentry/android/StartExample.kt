/*
 * Runs the app from its launcher to MainActivity and hands the resulting Host to the other tests.
 * startApp starts the API server on port 8089, creates a Host that prints every steady screen, and
 * answers the registration and login screens until the main screen is on top.
 */
package com.pelvovik.srm.sentry.android

import backend.ApiStub
import com.pelvovik.core.android.activity.LoginActivity
import com.pelvovik.core.android.activity.PhoneRegisterActivity
import com.pelvovik.srm.sentry.android.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a user does, with the API stand-in: from the launcher through registration and
 * login (as user "u1", or -Duser=ID) to the main screen, printing each screen that comes up.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        startApp()
    }
}

/**
 * The start above, also the way in for the other examples: the host it gives holds the main screen.
 */
fun startApp(): Host {
    ApiStub.start(8089)
    val host = Host()
    host.onScreen = { println("== ${it.javaClass.simpleName}: ${host.texts()}") }
    host.launch()
    // Each click settles, so the loop sees the next screen; any screen other than these two ends
    // it with an error instead of looping.
    while (host.top !is MainActivity) {
        when (host.top) {
            is PhoneRegisterActivity -> host.click(R.id.okButton)
            is LoginActivity -> {
                // The user ID comes from the user system property, else u1.
                host.type(R.id.editText, System.getProperty("user") ?: "u1")
                host.click(R.id.okButton)
            }
            else -> error("Stopped at ${host.top}")
        }
    }
    return host
}
