/*
 * Base for view models, giving a stream of verbose log lines and a destroy hook that subclasses
 * override.
 */
package com.pelvovik.core.android.viewmodel

import io.reactivex.subjects.PublishSubject

open class BaseViewModel {
    /**
     * Log lines for the owner to write out.
     */
    val outputLogVerbose: PublishSubject<String> = PublishSubject.create()

    open fun onDestroy() {}
}
