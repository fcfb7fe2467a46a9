/*
 * Gives a class default hooks into DebugActivity: a command name derived from its class name,
 * registration, logging and toasts.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.activity.DebugActivity

import java.io.IOException
import java.util.Locale

interface Debuggable {

    fun debugCommand(): String {
        // For example, AssetManager becomes "asset"; Locale.US keeps the lowercasing independent
        // of the device language.
        return className().replace("Manager", "").toLowerCase(Locale.US)
    }

    fun debugHelp(): String {
        return className() + " \u2192 " + debugCommand()
    }

    @Throws(IOException::class)
    fun debugProcess(s: List<String>, n: Int): Any {
        return "-"
    }

    fun debugSubscribe() {
        DebugActivity.subscribe(this)
    }

    fun debugUnsubscribe() {
        DebugActivity.unsubscribe(this)
    }

    fun log(string: String) {
        DebugActivity.log(this.debugCommand(), string)
    }

    fun debugToast(string: String) {
        DebugActivity.whenEnabled {
            val key = "debug.toasting." + debugCommand()
            // Toasts only while DebugActivity is enabled and this command's toasting key holds
            // "1".
            if (DebugActivity.peek(key) == "1") {
                DebugActivity.toast(string)
            }
        }
    }

    private fun className(): String {
        return this::class.simpleName ?: ""
    }

}
