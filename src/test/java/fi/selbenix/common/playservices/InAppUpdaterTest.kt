/*
 * Drives the in-app update helper against Play Core's FakeAppUpdateManager to check how the config
 * and the installed version's staleness choose between no update, the flexible flow and the
 * immediate one. The fake is put into the updater by reflection after construction. The main
 * looper is idled after every step so that task results and listener calls are delivered. A
 * flexible download ends in a Snackbar restart offer, which the tests find by walking the window's
 * view tree. The helper's defaults set the flexible bound at 2 stale days and the immediate bound
 * at 7.
 */
package fi.selbenix.common.playservices

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import fi.selbenix.common.appconfig.InAppUpdateConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppUpdaterTest {
    private val activity: Activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val content = FrameLayout(activity).also { activity.setContentView(it) }
    private val fake = FakeAppUpdateManager(activity)

    private fun updater(enabled: Boolean = true, flexibleDays: Int = 2, immediateDays: Int = 7): InAppUpdater {
        val updater = InAppUpdater(activity, InAppUpdateConfig(enabled, flexibleDays, immediateDays), content)
        // The class makes its own manager; the library's fake stands in for the store.
        InAppUpdater::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(updater, fake)
        return updater
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun snackbars(): List<View> {
        val found = mutableListOf<View>()
        fun walk(v: View) {
            // The Snackbar layout can sit anywhere below the decor view, so the whole tree is
            // searched, not only the content view.
            if (v is Snackbar.SnackbarLayout) found += v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    @Test
    fun storeWithoutUpdateLeavesTheScreenAlone() {
        // No fake is injected here. The updater's own manager, whatever it answers, must neither
        // finish the activity nor show a snackbar.
        InAppUpdater(activity, InAppUpdateConfig(true, 0, 0), content).checkForUpdates()
        idle()

        assertFalse(activity.isFinishing)
        assertTrue(snackbars().isEmpty())
    }

    @Test
    fun disabledConfigStartsNoUpdate() {
        fake.setUpdateAvailable(2)
        fake.setClientVersionStalenessDays(30)
        // The update is 30 days stale, past both bounds, yet enabled=false must keep both flows
        // closed.
        updater(enabled = false).checkForUpdates()
        idle()

        assertFalse(fake.isImmediateFlowVisible)
        assertFalse(fake.isConfirmationDialogVisible)
    }

    @Test
    fun stalenessPicksFlexibleOrImmediate() {
        fake.setUpdateAvailable(2)
        // One day is below flexibleDays 2, so no flow opens.
        fake.setClientVersionStalenessDays(1)
        updater().checkForUpdates()
        idle()
        assertFalse(fake.isConfirmationDialogVisible)

        // Six days is at least 2 but below 7, so the flexible confirmation dialog shows and the
        // immediate flow does not.
        fake.setClientVersionStalenessDays(6)
        updater().checkForUpdates()
        idle()
        assertTrue(fake.isConfirmationDialogVisible)
        assertFalse(fake.isImmediateFlowVisible)

        // The dialog is rejected first so that its visibility does not carry into the next check.
        // At 7 days, equal to immediateDays, the immediate flow opens, so that bound is inclusive.
        fake.userRejectsUpdate()
        fake.setClientVersionStalenessDays(7)
        updater().checkForUpdates()
        idle()
        assertTrue(fake.isImmediateFlowVisible)
    }

    @Test
    fun flexibleDownloadOffersRestartInASnackbar() {
        fake.setUpdateAvailable(2)
        fake.setClientVersionStalenessDays(3)
        updater().checkForUpdates()
        idle()
        fake.userAcceptsUpdate()
        idle()
        fake.downloadStarts()
        fake.downloadCompletes()
        // The fake's stages are stepped in order (accept, start, complete), with idles in between
        // so the updater's install-state listener hears each one. The restart snackbar appears
        // only after completion, and single() also fails if more than one was shown.
        idle()

        val snackbar = snackbars().single()
        val button = snackbar.findViewById<android.widget.Button>(com.google.android.material.R.id.snackbar_action)!!
        assertEquals("Restart", button.text.toString())
        button.performClick()
        // Clicking Restart must make the updater complete the update, which the fake reports as
        // its install splash screen.
        assertTrue(fake.isInstallSplashScreenVisible)
    }

    @Test
    fun flexibleOfferIsNotRepeatedWithinTwentyHours() {
        fake.setUpdateAvailable(2)
        fake.setClientVersionStalenessDays(3)
        val updater = updater()
        updater.checkForUpdates()
        idle()
        fake.userRejectsUpdate()

        // After the rejection the same instance offers nothing again. A new instance does offer at
        // once, so the limit is held in the updater instance.
        updater.checkForUpdates()
        idle()
        assertFalse(fake.isConfirmationDialogVisible)

        updater().checkForUpdates()
        idle()
        assertTrue(fake.isConfirmationDialogVisible)
    }
}
