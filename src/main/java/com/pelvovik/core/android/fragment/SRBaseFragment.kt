/*
 * Keeps Rx subscriptions and registered view models until onDestroy, then disposes the
 * subscriptions and calls onDestroy on each view model. Subclasses subscribe through subscribeUI,
 * which applies onMainThread before subscribing, and register the result with untilDestroy. The
 * snackbar, progress and error helpers forward to the host activity only when it is an
 * SRBaseActivity, and otherwise do nothing.
 */
package com.pelvovik.core.android.fragment

import androidx.fragment.app.Fragment
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.util.onMainThread
import com.pelvovik.core.android.viewmodel.BaseViewModel
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class SRBaseFragment : Fragment() {
    private val disposablesUntilDestroyed = CompositeDisposable()
    private val viewModels = mutableListOf<BaseViewModel>()

    protected fun addViewModels(vararg baseViewModels: BaseViewModel) {
        baseViewModels.forEach {
            viewModels.add(it)
            // Each view model's verbose output goes to log and is disposed along with the other
            // subscriptions.
            it.outputLogVerbose.subscribe { log(it) }.untilDestroy()
        }
    }

    protected fun <T> Observable<T>.subscribeUI(block: (T) -> Unit): Disposable
            = onMainThread().subscribe(block)

    protected fun Disposable.untilDestroy() {
        disposablesUntilDestroyed.add(this)
    }

    override fun onResume() {
        super.onResume()
        log("Resumed")
    }

    override fun onPause() {
        super.onPause()
        log("Paused")
    }

    override fun onDestroy() {
        super.onDestroy()
        log("Disposing of ${disposablesUntilDestroyed.size()} observers.")
        // Subscriptions are disposed before the view models' onDestroy runs. Any disposable added
        // afterwards through untilDestroy is disposed immediately by the CompositeDisposable.
        disposablesUntilDestroyed.dispose()
        viewModels.forEach {
            log("Calling onDestroy for $it")
            it.onDestroy()
        }
        log("Destroyed")
    }

    // Logging is disabled; messages are discarded.
    protected fun log(string: String) {
    }

    /**
     * Null when the fragment is detached or hosted by another activity type.
     */
    private fun baseActivity() = activity as? SRBaseActivity

    fun showProgress(how: Boolean) {
        baseActivity()?.showProgress(how)
    }

    fun hideSnackBar() {
        baseActivity()?.hideSnackBar()
    }

    fun showSnackBar(messageResId: Int) {
        baseActivity()?.showSnackBar(messageResId)
    }

    fun showSnackBar(throwable: Throwable) {
        baseActivity()?.showSnackBar(throwable)
    }

    fun showSnackBar(message: String) {
        baseActivity()?.showSnackBar(message)
    }

    fun showSnackBar(message: String,
                     positiveAction: Pair<String, () -> Unit>? = null,
                     negativeAction: Pair<String, () -> Unit>? = null,
                     duration: Int = Int.MAX_VALUE) {
        // The duration is passed through unchanged and is Int.MAX_VALUE when not given.
        baseActivity()?.showSnackBar(message, positiveAction, negativeAction, duration)
    }

    fun showErrorImage(image: Int, badge: Int = R.drawable.icon_status_aborted) {
        baseActivity()?.showErrorImage(image, badge)
    }

    fun showErrorString(string: String) {
        // Same as showSnackBar with a plain message.
        showSnackBar(string)
    }

    fun showError(string: String, image: Int, badge: Int = R.drawable.icon_status_aborted) {
        baseActivity()?.showError(string, image, badge)
    }

    fun showError(stringResId: Int, image: Int, badge: Int = R.drawable.icon_status_aborted) {
        baseActivity()?.showError(stringResId, image, badge)
    }

}
