/*
 * Hosts the reader screen: it looks up the presentation named in the intent, builds an
 * EditionsReaderController and renders the controller's Compose Reader. The controller hears that
 * reading began only on a fresh start, and that it ended only when the activity is finished rather
 * than recreated for a configuration change. Memory-trim levels go to the controller's flow, and a
 * matching close-edition event finishes the activity.
 */
package fi.selbenix.editions.reader.editions

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.ExternalEvent
import fi.selbenix.editions.reader.ExternalEventReceiver
import kotlinx.coroutines.launch
import java.util.UUID

class EditionsReaderActivity : FragmentActivity() {

    private var controller: EditionsReaderController? = null
    private var externalEventReceiver: ExternalEventReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This stays null when no presentation info is found, so only a close event that carries
        // no uuids can end such an activity.
        var activityIssueGuid: UUID? = null

        try {
            val presentationId = intent.getStringExtra("MaggioReaderIssuePresentationIdentifier") ?:
                throw Exception("Issue presentation id not found")
            val presentationInfo = EditionsReader.getInstance().getPresentationInfo(presentationId)
            if (presentationInfo != null) {
                activityIssueGuid = UUID.fromString(presentationInfo.issue.guid)
                presentationInfo.productTag = intent.getStringExtra("ProductTag")
            }
            controller = EditionsReaderController(
                activity = this,
                presentationId = presentationId)

            // A saved state means the activity is being recreated, so the start of reading has
            // already been reported.
            if (null == savedInstanceState) {
                controller?.didBeginReading()
            }

            setContent {
                controller?.Reader()
            }
        } catch (exception: Exception) {
            displayCustomErrorToast()
            finish()
        }

        val externalEventReceiver = ExternalEventReceiver(this)
        this.externalEventReceiver = externalEventReceiver

        // subscribe to external events e.g. to close specific editions
        externalEventReceiver.events?.subscribeBy {
            when (it) {
                is ExternalEvent.CloseEdition -> {
                    val uuids = it.uuids
                    // A null or empty uuid list closes every open edition.
                    if (uuids.isNullOrEmpty() || uuids.contains(activityIssueGuid)) {
                        finish()
                    }
                }
            }
        }?.ignoreDisposable()
    }

    override fun onDestroy() {
        super.onDestroy()

        controller?.onDestroy()

        externalEventReceiver?.onDestroy()
        externalEventReceiver = null

        // A configuration change only recreates the activity, so reading has not ended.
        if (!isChangingConfigurations) {
            controller?.didEndReading()
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        // Explicitly don't call super.
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // emit can suspend, so it runs in a coroutine bound to this activity's lifecycle.
        lifecycleScope.launch {
            controller?.onTrimMemoryFlow?.emit(level)
        }
    }

    private fun displayCustomErrorToast() {
            intent.getStringExtra("errorMessage")?.let {
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
    }
}
