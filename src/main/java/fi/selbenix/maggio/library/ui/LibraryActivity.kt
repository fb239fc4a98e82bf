/*
 * Registers itself as the standalone app's launch listener and as the launch log listener, and
 * switches one layout between three views: the progress view with its log text, the error text,
 * and the container holding DownloadedIssuesFragment. The launchCompleted flag lives on the
 * application, so a re-created instance that finds it set goes straight to the library. Picking an
 * issue asks IssueDownloader to prepare it and starts EditionsReaderActivity with the returned
 * presentation identifier.
 */
package fi.selbenix.maggio.library.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder
import fi.selbenix.maggio.library.MaggioStandaloneApp
import fi.selbenix.maggio.library.MaggioStandaloneApplication
import fi.selbenix.maggio.library.R

/**
 * The launcher screen: shows the launch's progress until the app is ready, then the library of
 * downloaded issues, where a picked issue opens in the reader; a failed launch shows its
 * LaunchError code until a later try succeeds.
 */
class LibraryActivity : AppCompatActivity(), MaggioStandaloneApp.AppLaunchListener, MaggioLaunchLogListenerHolder.Listener,
    IssueCallbacks {

    private lateinit var maggioStandaloneApplication: MaggioStandaloneApplication
    private lateinit var maggioStandaloneApp: MaggioStandaloneApp
    private lateinit var libraryContainer: View
    private lateinit var progressView: View
    private lateinit var logText: TextView
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_activity_library)
        libraryContainer = findViewById(R.id.m_library_container)!!
        progressView = findViewById(R.id.m_launch_progress_view)!!
        logText = findViewById(R.id.m_launch_log_text)!!
        errorText = findViewById(R.id.m_launch_error_text)!!

        maggioStandaloneApplication = application as MaggioStandaloneApplication
        maggioStandaloneApp = maggioStandaloneApplication.maggioStandaloneApp
        maggioStandaloneApp.appLaunchListener = this
        MaggioLaunchLogListenerHolder.listener = this
        if (maggioStandaloneApplication.launchCompleted) {
            // After re-creation savedInstanceState is non-null and the fragment manager restores
            // the fragment itself, so only a fresh start asks for it to be added.
            showLibrary(savedInstanceState == null)
        }
    }

    override fun onDestroy() {
        // Listeners are cleared only if they still point here, because another instance may have
        // registered itself by the time this one is destroyed.
        if (maggioStandaloneApp.appLaunchListener === this) {
            maggioStandaloneApp.appLaunchListener = null
        }
        if (MaggioLaunchLogListenerHolder.listener === this) {
            MaggioLaunchLogListenerHolder.listener = null
        }
        super.onDestroy()
    }

    override fun onAppReadyToLaunch() {
        // The flag is set before showing the library so a later re-created activity skips the
        // progress view.
        maggioStandaloneApplication.launchCompleted = true
        showLibrary(true)
    }

    override fun onAppInitializationFailed(error: String) {
        progressView.visibility = View.GONE
        errorText.visibility = View.VISIBLE
        // The error text replaces the progress view and stays until onAppReadyToLaunch shows the
        // library.
        errorText.text = getString(R.string.ui_launch_error, error)
    }

    override fun onLogChanged(log: String) {
        logText.text = log
    }

    override fun onStepCompleted(step: Int) {}

    private fun showLibrary(addFragment: Boolean) {
        progressView.visibility = View.GONE
        errorText.visibility = View.GONE
        libraryContainer.visibility = View.VISIBLE
        ScreenTrackerHolder.getScreenTracker().screenShown("Library")
        // isFinishing and the existing-fragment check keep a closing activity, or one that already
        // holds the fragment, from getting a second; commitAllowingStateLoss lets the commit run
        // even if the launch callback arrives after state was saved.
        if (addFragment && !isFinishing && supportFragmentManager.findFragmentById(R.id.m_library_container) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.m_library_container, DownloadedIssuesFragment())
                .commitAllowingStateLoss()
        }
    }

    /**
     * The view and position are not used; only the entry is prepared.
     */
    override fun onIssueSelected(issue: CatalogEntry, view: View, position: Int) {
        IssueDownloader.prepareIssueForPresentation(issue, object : IssueDownloader.PresentationListener {
            override fun onIssuePreparedForPresentation(entry: CatalogEntry, presentationIdentifier: String) {
                startActivity(
                    Intent(this@LibraryActivity, EditionsReaderActivity::class.java)
                        .putExtra(EditionsReader.EDITIONS_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY, presentationIdentifier)
                )
            }

            override fun onIssuePreparationFailed(entry: CatalogEntry, error: Exception) {
                Log.error("Could not open issue ${entry.guid}", error)
                Toast.makeText(this@LibraryActivity, error.message ?: error.toString(), Toast.LENGTH_LONG).show()
            }
        })
    }
}
