/*
 * A confirm dialog configured through OldBuilder: onCreate reads title, labels and actions from
 * the builder and fills any null text from resources. forConfirmingAction sets only the positive
 * action, so cancel just closes.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.setTextOrGone

/**
 * A dialog screen with a title, a message and two buttons. A button closes the dialog, then runs
 * its action.
 */
class DialogActivity : BuiltActivity() {

    class OldBuilder : BuiltActivity.BuilderFor(DialogActivity::class.java) {
        var title: String? = null
        var message: String? = null
        var negativeString: String? = null
        var positiveString: String? = null
        var negativeAction: () -> Unit = {}
        var positiveAction: () -> Unit = {}
        var isBackAllowed = true
    }

    companion object {
        /**
         * Asks before the action runs; cancelling does nothing.
         */
        fun forConfirmingAction(action: () -> Unit) = OldBuilder().apply { positiveAction = action }
    }

    /**
     * Fails with a cast error if the dialog was started from another builder type.
     */
    private val builder get() = superBuilder as OldBuilder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog)
        setAppStatePolicy(AppStatePolicy.ALLOW)
        findViewById<TextView>(R.id.titleTextView).text = builder.title ?: getString(R.string.dialogue_title_confirm)
        findViewById<TextView>(R.id.messageTextView).setTextOrGone(builder.message)
        findViewById<Button>(R.id.negativeButton).apply {
            text = builder.negativeString ?: getString(R.string.dialogue_button_cancel)
            setOnClickListener {
                // finish is called before the action, so the dialog is already closing when the
                // action runs and a screen the action starts comes up after it.
                finish()
                builder.negativeAction()
            }
        }
        findViewById<Button>(R.id.positiveButton).apply {
            text = builder.positiveString ?: getString(R.string.dialogue_button_confirm)
            setOnClickListener {
                finish()
                builder.positiveAction()
            }
        }
    }

    override fun onBackPressed() {
        // When isBackAllowed is false back is ignored, leaving only the two buttons to close the
        // dialog.
        if (builder.isBackAllowed) super.onBackPressed()
    }
}
