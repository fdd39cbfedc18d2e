package app.core.api.analytics.video.handlers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.cache.images.ContextExtractor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Follows the app's screens: the active flag is set while one of its activities is in the
 * foreground (from its resume to its pause).
 */
class ScreenLifecycleHandler {
    private val active = AtomicBoolean(false)

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = active.set(true)
        override fun onActivityPaused(activity: Activity) = active.set(false)
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    fun activeFlag(): AtomicBoolean = active

    /** Starts on the given (current) activity, which counts as active at once. */
    fun startWithActivity(activity: Activity) {
        active.set(true)
        follow(activity.application)
    }

    /** Starts with no screen yet: the flag is set when the first activity resumes. */
    fun startWithoutActivity() = follow(ContextExtractor.appContext as Application)

    private fun follow(application: Application) {
        application.unregisterActivityLifecycleCallbacks(callbacks)
        application.registerActivityLifecycleCallbacks(callbacks)
    }
}
