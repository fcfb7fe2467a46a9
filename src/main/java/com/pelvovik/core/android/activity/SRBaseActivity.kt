/*
 * Common base for the app's activities. On each resume it may check location and login, depending
 * on the policy, and asks BaseApplication whether this screen should refresh tasks. Subscriptions
 * passed to untilDestroy are all disposed in onDestroy. Each new snackbar dismisses the last, so
 * only one is visible at a time.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.location.LocationManagerCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.onMainThread
import com.pelvovik.core.android.util.visibleOrGone
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base of every screen: state checks on resume, subscriptions that end with the screen, progress,
 * snackbars and error images.
 */
abstract class SRBaseActivity : AppCompatActivity() {
    /**
     * HANDLE runs checkState on every resume; ALLOW leaves the screen alone.
     */
    enum class AppStatePolicy {
        HANDLE, ALLOW
    }

    /**
     * Defaults to HANDLE; screens that must work before location or login is ready set ALLOW in
     * onCreate.
     */
    private var appStatePolicy = AppStatePolicy.HANDLE
    private val disposablesUntilDestroyed = CompositeDisposable()
    private var snackbar: Snackbar? = null

    /**
     * Created on the first showProgress call, added centred on top of the content frame, and
     * reused after that.
     */
    private val progressBar by lazy {
        ProgressBar(this).also {
            findViewById<ViewGroup>(android.R.id.content)
                .addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    /**
     * Back with OK from the login screen, what belongs to the user is loaded.
     */
    val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any other result, such as leaving with back, does nothing.
        if (it.resultCode == RESULT_OK) BaseApplication.instance.onLogin()
    }

    fun setAppStatePolicy(policy: AppStatePolicy) {
        appStatePolicy = policy
    }

    override fun onResume() {
        super.onResume()
        if (appStatePolicy == AppStatePolicy.HANDLE) checkState()
        if (BaseApplication.instance.activityDoesTaskChecking(this)) TaskManager.getInstance().refreshTasks()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposablesUntilDestroyed.dispose()
    }

    open fun checkState() {
        // Location comes first; while it is off, the login check does not run at all.
        if (!checkLocationServicesState()) return
        checkLoggedInState()
    }

    /**
     * False while location is off, with a prompt that opens the location settings.
     */
    fun checkLocationServicesState(): Boolean {
        val on = LocationManagerCompat.isLocationEnabled(getSystemService(LOCATION_SERVICE) as LocationManager)
        if (!on) {
            // No duration is passed, so this prompt uses the Int.MAX_VALUE default and stays up
            // until it is dismissed or replaced.
            showSnackBar(getString(R.string.location_services_off), getString(R.string.button_settings) to {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            })
        }
        return on
    }

    /**
     * Not logged in, the app brings the user to a login.
     */
    fun checkLoggedInState(): Boolean {
        val loggedIn = PersistenceServices.getInstance().isLoggedIn
        // correctLoggedIn may be null, in which case nothing is started but false is still
        // returned.
        if (!loggedIn) BaseApplication.instance.correctLoggedIn?.invoke(this)
        return loggedIn
    }

    fun log(string: String) {
        android.util.Log.d(javaClass.simpleName, string)
    }

    fun untilDestroy(disposable: Disposable) {
        disposablesUntilDestroyed.add(disposable)
    }

    /**
     * Delivers on the main thread; pass the result to untilDestroy.
     */
    fun <T> Observable<T>.subscribeUI(block: (T) -> Unit): Disposable = onMainThread().subscribe(block)

    /**
     * The JvmName keeps this overload's JVM signature apart from the extension above, which also
     * compiles to a method taking the observable and the block.
     */
    @JvmName("subscribeObservableUI")
    fun <T> subscribeUI(observable: Observable<T>, block: (T) -> Unit) = observable.subscribeUI(block)

    fun showProgress(how: Boolean) {
        // Because the bar is lazy, even showProgress(false) creates and attaches it the first time
        // it is called.
        progressBar.visibleOrGone(how)
    }

    fun hideSnackBar() {
        snackbar?.dismiss()
    }

    fun showSnackBar(messageResId: Int) = showSnackBar(getString(messageResId))

    fun showSnackBar(throwable: Throwable) = showSnackBar(throwable.localizedMessage ?: throwable.toString())

    /**
     * These short forms use LENGTH_LONG, so they time out, unlike a direct call that keeps the
     * default duration.
     */
    fun showSnackBar(message: String) = showSnackBar(message, null, null, Snackbar.LENGTH_LONG)

    /**
     * The positive action is the snackbar's button; the negative one runs when it goes otherwise.
     */
    fun showSnackBar(
        message: String,
        positiveAction: Pair<String, () -> Unit>? = null,
        negativeAction: Pair<String, () -> Unit>? = null,
        duration: Int = Int.MAX_VALUE
    ) {
        // Dismissing the old bar first keeps a single snackbar on screen, and that dismissal also
        // runs the old bar's negative action.
        snackbar?.dismiss()
        snackbar = Snackbar.make(findViewById(android.R.id.content), message, duration).apply {
            positiveAction?.let { (label, action) -> setAction(label) { action() } }
            negativeAction?.let { (_, action) ->
                addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(bar: Snackbar?, event: Int) {
                        // Only a press of the action button skips the negative action; swiping,
                        // timing out, a manual dismiss and replacement by another snackbar all run
                        // it. The negative label is never shown.
                        if (event != DISMISS_EVENT_ACTION) action()
                    }
                })
            }
            show()
        }
    }

    /**
     * Opens ImageDialogActivity with only the image and badge; showError also adds a message.
     */
    fun showErrorImage(image: Int, badge: Int = R.drawable.icon_status_aborted) {
        ImageDialogActivity.Builder().also {
            it.image = image
            it.badge = badge
        }.startFrom(this)
    }

    fun showError(string: String, image: Int, badge: Int = R.drawable.icon_status_aborted) {
        ImageDialogActivity.Builder().also {
            it.image = image
            it.badge = badge
            it.message = string
        }.startFrom(this)
    }

    fun showError(stringResId: Int, image: Int, badge: Int = R.drawable.icon_status_aborted) =
        showError(getString(stringResId), image, badge)
}
