/*
 * A text console opened only in debuggable builds. Its state lives in the companion and is shared
 * by every opening: the registered Debuggables, the key=value pairs that peek returns, the output
 * lines, and the code handler of the view last bound. Each OK passes the trimmed line to process,
 * which takes the first matching rule, appends output and redraws.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.Debuggable

/**
 * The debug console, enabled only in a debuggable app. A line "<debugCommand> args" goes to that
 * Debuggable, "help" lists them, "key=value" sets what peek reads; any other line goes to the code
 * handler of the view that opened the console, which then closes.
 */
class DebugActivity : SRBaseActivity() {

    companion object {
        private val debuggables = mutableListOf<Debuggable>()
        private val values = mutableMapOf<String, String>()
        private val lines = mutableListOf<String>()
        private var onCode: ((String) -> Unit)? = null

        fun whenEnabled(block: () -> Unit) {
            // Runs block only when the app's FLAG_DEBUGGABLE bit is set; otherwise nothing
            // happens.
            if (BaseApplication.instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) block()
        }

        /**
         * A long press on the view opens the console; its lines go to onCode.
         */
        fun bindIfEnabledTo(activity: Activity?, view: View, onCode: ((String) -> Unit)? = null) = whenEnabled {
            view.setOnLongClickListener {
                // Stored in the companion on each long press, so the view pressed last decides
                // where code lines go.
                this.onCode = onCode
                activity?.startActivity(Intent(activity, DebugActivity::class.java))
                true
            }
        }

        fun toast(any: Any) {
            Toast.makeText(BaseApplication.instance, any.toString(), Toast.LENGTH_LONG).show()
        }

        fun log(command: String, text: String) {
            // Lines accumulate for the life of the process and show on every redraw of the
            // console.
            lines += "$command: $text"
        }

        fun peek(key: String) = values[key]

        fun subscribe(debuggable: Debuggable) {
            debuggables += debuggable
        }

        fun unsubscribe(debuggable: Debuggable) {
            debuggables -= debuggable
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_entry)
        setAppStatePolicy(AppStatePolicy.ALLOW)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleTextView).setText(R.string.debug_title)
        val editText = findViewById<EditText>(R.id.editText)
        findViewById<Button>(R.id.okButton).apply {
            setText(R.string.button_ok)
            setOnClickListener {
                process(editText.text.toString().trim())
                editText.text = null
            }
        }
        showLines()
    }

    private fun process(line: String) {
        // Split on runs of whitespace; the first word is matched against each debugCommand, and an
        // empty line gives one empty word.
        val words = line.split(Regex("\\s+"))
        val debuggable = debuggables.firstOrNull { it.debugCommand() == words[0] }
        when {
            line == "help" -> lines += debuggables.joinToString("\n") { it.debugHelp() }
            // Checked before commands, so any line with "=" is a setting: "zoom = 3" stores "3"
            // under "zoom", and limit 2 keeps any later "=" in the value.
            line.contains("=") -> line.split("=", limit = 2).let { (key, value) ->
                values[key.trim()] = value.trim()
                lines += "${key.trim()} = ${value.trim()}"
            }
            debuggable != null -> lines += debuggable.debugProcess(words, 1).toString()
            onCode != null -> {
                // The console finishes first and the handler runs after; return skips redrawing a
                // screen that is closing.
                finish()
                onCode?.invoke(line)
                return
            }
            else -> lines += getString(R.string.debug_unknown_command, line)
        }
        showLines()
    }

    private fun showLines() {
        findViewById<TextView>(R.id.textView).text = lines.joinToString("\n")
    }
}
