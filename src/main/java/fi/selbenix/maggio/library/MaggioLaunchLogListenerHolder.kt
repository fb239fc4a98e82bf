package fi.selbenix.maggio.library

import fi.selbenix.common.Log

/**
 * Passes the launch's progress lines and completed steps (LaunchCompletedSteps values) to the
 * listener it holds, which the launch screen sets.
 */
object MaggioLaunchLogListenerHolder {

    interface Listener {
        fun onLogChanged(log: String)

        fun onStepCompleted(step: Int)
    }

    var listener: Listener? = null

    fun onLogChanged(log: String) {
        Log.debug { "Launch: $log" }
        listener?.onLogChanged(log)
    }

    fun onStepCompleted(step: Int) {
        listener?.onStepCompleted(step)
    }
}
