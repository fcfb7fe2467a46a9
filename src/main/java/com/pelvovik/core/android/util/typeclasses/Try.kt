/*
 * Wraps an RxJava result as either a value or an error and hands it to UI code on the main thread
 * after background work; callers register onSuccess and onError, and only one of them runs.
 */
package com.pelvovik.core.android.util.typeclasses

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * A value or the error that came instead.
 */
class Try<T> private constructor(private val value: T?, private val error: Throwable?) {
    @Suppress("UNCHECKED_CAST")
    fun onSuccess(block: (T) -> Unit) {
        // Success is judged by the error being null, so a success holding null still runs the
        // block.
        if (error == null) block(value as T)
    }

    fun onError(block: (Throwable) -> Unit) {
        error?.let(block)
    }

    companion object {
        /**
         * JvmStatic lets Java callers use Try.success and Try.failure without going through
         * Companion.
         */
        @JvmStatic
        fun <T> success(value: T) = Try(value, null)

        @JvmStatic
        fun <T> failure(error: Throwable) = Try<T>(null, error)
    }
}

/**
 * Runs the observable in the background and hands its first value, or its error, to the block on
 * the main thread. An observable that ends without a value gives a NoSuchElementException.
 */
fun <T> Observable<T>.subscribeOnceUI(block: (Try<T>) -> Unit): Disposable =
    firstOrError()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ block(Try.success(it)) }, { block(Try.failure(it)) })
