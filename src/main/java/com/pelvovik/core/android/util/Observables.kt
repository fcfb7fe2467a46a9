/*
 * Moves an Observable's downstream delivery to the Android main thread.
 */
package com.pelvovik.core.android.util

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

fun <T> Observable<T>.onMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
