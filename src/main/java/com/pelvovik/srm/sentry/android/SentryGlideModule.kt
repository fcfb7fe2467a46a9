/*
 * Applies the shared Glide setup by inheriting CoreGlideModule unchanged.
 */
package com.pelvovik.srm.sentry.android

import com.pelvovik.core.android.helper.CoreGlideModule

class SentryGlideModule : CoreGlideModule()
