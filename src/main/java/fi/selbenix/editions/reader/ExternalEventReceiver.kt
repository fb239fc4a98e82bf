/*
 * Turns local close-edition broadcasts into ExternalEvent values on an Rx stream for one reader
 * activity. The receiver is registered at construction on the application context's
 * LocalBroadcastManager, and onDestroy must be called to unregister it and complete the stream.
 */
package fi.selbenix.editions.reader

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.UUID

/**
 * Receives the local broadcasts sent to open readers (EditionsReader.ACTION_CLOSE_EDITION with the
 * edition uuids as strings in EditionsReader.EXTRA_UUIDS_TO_CLOSE) and passes them on as events
 * until onDestroy.
 */
class ExternalEventReceiver(activity: Activity) {
    private val broadcastManager = LocalBroadcastManager.getInstance(activity.applicationContext)
    private var subject: PublishSubject<ExternalEvent>? = PublishSubject.create()

    val events: Observable<ExternalEvent>?
        get() = subject

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == EditionsReader.ACTION_CLOSE_EDITION) {
                // A missing extra gives a null list, which CloseEdition treats as closing every
                // open reader. A malformed string makes UUID.fromString throw.
                val uuids = intent.getStringArrayListExtra(EditionsReader.EXTRA_UUIDS_TO_CLOSE)?.map { UUID.fromString(it) }
                subject?.onNext(ExternalEvent.CloseEdition(uuids))
            }
        }
    }

    init {
        broadcastManager.registerReceiver(receiver, IntentFilter(EditionsReader.ACTION_CLOSE_EDITION))
    }

    fun onDestroy() {
        broadcastManager.unregisterReceiver(receiver)
        subject?.onComplete()
        // After this, events returns null, so callers must subscribe before onDestroy and allow
        // for null.
        subject = null
    }
}
