package fi.selbenix.common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells when the app as a whole comes to the foreground (its first activity starts) and goes to the background
 * (its last started activity stops).
 */
class ApplicationLifecycle(application: Application, private val callbacks: Callbacks) {

    interface Callbacks {
        fun onAppToForeground()

        fun onAppToBackground()
    }

    private var startedActivities = 0

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
                if (startedActivities == 1) callbacks.onAppToForeground()
            }

            override fun onActivityStopped(activity: Activity) {
                // A configuration change stops and starts the activity again: the app stays in the foreground.
                if (activity.isChangingConfigurations) {
                    startedActivities--
                    return
                }
                startedActivities--
                if (startedActivities == 0) callbacks.onAppToBackground()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    fun appIsInBackground(): Boolean = startedActivities == 0
}
