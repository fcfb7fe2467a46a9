/*
 * Image with a status badge and a message, configured by Builder. forCompletedVisitor picks badge
 * and message by success. Both the close button and back go through closeAction, which by default
 * just finishes.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.setTextOrGone

/**
 * An image with a badge and a message. Closing, by its button or by back, runs the close action.
 */
class ImageDialogActivity : BuiltActivity() {

    class Builder : BuiltActivity.BuilderFor(ImageDialogActivity::class.java) {
        var image = R.drawable.placeholder_image
        var badge = R.drawable.icon_status_resolved
        var message: String? = null
        /**
         * 0 means no message resource.
         */
        var messageResId = 0
        var closeAction: (ImageDialogActivity) -> Unit = { it.finish() }
    }

    companion object {
        fun forCompletedVisitor(success: Boolean) = Builder().apply {
            image = R.drawable.ic_icon_visitors
            badge = if (success) R.drawable.icon_status_resolved else R.drawable.icon_status_aborted
            messageResId = if (success) R.string.visitor_completed else R.string.visitor_not_completed
        }
    }

    private val builder get() = superBuilder as Builder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_dialog)
        setAppStatePolicy(AppStatePolicy.ALLOW)
        findViewById<ImageView>(R.id.imageView).setImageResource(builder.image)
        findViewById<ImageView>(R.id.badgeImageView).setImageResource(builder.badge)
        findViewById<TextView>(R.id.messageTextView).setTextOrGone(
            builder.message ?: builder.messageResId.takeIf { it != 0 }?.let { getString(it) }
        )
        findViewById<Button>(R.id.closeButton).setOnClickListener { builder.closeAction(this) }
    }

    /**
     * Back calls closeAction instead of the default back, so a closeAction that does not finish
     * keeps the screen open.
     */
    override fun onBackPressed() = builder.closeAction(this)
}
