/*
 * Lets a caller show a numeric badge count tied to a Fragment.
 */
package com.pelvovik.core.android.helper

import androidx.fragment.app.Fragment

interface Badger {

    fun setBadge(fragment: Fragment, count: Int)

}
