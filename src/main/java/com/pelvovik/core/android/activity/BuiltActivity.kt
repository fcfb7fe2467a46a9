/*
 * Lets screens be set up by builder objects holding lambdas, which an Intent cannot carry.
 * startFrom parks the builder in a static map under a random key and starts the activity for
 * result with that key as an extra; the started screen reads the builder back through
 * superBuilder.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import java.util.UUID

/**
 * A screen set up by a builder. Builders carry lambdas, so they are handed over in memory, keyed by
 * an intent extra.
 */
abstract class BuiltActivity : SRBaseActivity() {
    companion object {
        /**
         * The request code of startFrom, for finishActivity.
         */
        const val BUILT_ACTIVITY = 7301
        private const val BUILDER_KEY = "builder"
        private val builders = mutableMapOf<String, BuilderFor>()
    }

    open class BuilderFor(private val activityClass: Class<*>) {
        fun startFrom(activity: Activity) {
            val key = UUID.randomUUID().toString()
            builders[key] = this
            activity.startActivityForResult(Intent(activity, activityClass).putExtra(BUILDER_KEY, key), BUILT_ACTIVITY)
        }

        fun startFrom(fragment: Fragment) = startFrom(fragment.requireActivity())
    }

    val superBuilder: BuilderFor by lazy { builders.getValue(intent.getStringExtra(BUILDER_KEY)!!) }

    override fun onDestroy() {
        super.onDestroy()
        // Removed only when finishing, so an activity recreated after rotation still finds its
        // builder.
        if (isFinishing) builders.remove(intent.getStringExtra(BUILDER_KEY))
    }
}
