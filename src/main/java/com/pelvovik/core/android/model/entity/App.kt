/*
 * Lists the known apps; SENTRY is its only value.
 */
package com.pelvovik.core.android.model.entity

enum class App {
    SENTRY
}
