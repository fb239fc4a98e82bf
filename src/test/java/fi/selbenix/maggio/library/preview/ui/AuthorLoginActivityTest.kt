/*
 * Robolectric tests of the author sign-in flow run against a stub file server from
 * ScreensTestLaunch. signIn fills in the given username and a fixed password, presses the primary
 * button and returns without waiting. The first test then lets AccountPickerActivity choose an
 * account. The second checks the alerts for failing replies and that no auth response is kept.
 */
package fi.selbenix.maggio.library.preview.ui

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.widget.AppCompatEditText
import com.talentum.talouselama.R
import fi.selbenix.common.networking.NetworkUtils
import fi.selbenix.maggio.library.ScreensTestLaunch
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubs.FileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthorLoginActivityTest {
    private lateinit var server: FileServer
    private val app = RuntimeEnvironment.getApplication()
    private val profile get() = UserProfile.newInstance(app)

    @Before
    fun setUp() {
        server = ScreensTestLaunch.start()
    }

    @After
    fun tearDown() = server.close()

    private fun signIn(username: String): AuthorLoginActivity {
        val activity = Robolectric.buildActivity(AuthorLoginActivity::class.java).setup().get()
        activity.findViewById<AppCompatEditText>(R.id.m_email)!!.setText(username)
        activity.findViewById<AppCompatEditText>(R.id.m_password)!!.setText("author-pass")
        // The last child of the top button row is the form's own action.
        val buttons = activity.findViewById<LinearLayout>(R.id.m_top_buttons)!!
        (buttons.getChildAt(buttons.childCount - 1) as Button).performClick()
        return activity
    }

    @Test
    fun authorPicksOneOfTwoAccounts() {
        val login = signIn("author@example.com")
        ScreensTestLaunch.waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // A successful author sign-in stores Basic authorization of the typed credentials.
        assertEquals(NetworkUtils.encodeBasicAuthorization("author@example.com", "author-pass"), profile.authorization)

        val picker = Robolectric.buildActivity(AccountPickerActivity::class.java).setup().get()
        val list = picker.findViewById<ListView>(R.id.m_organizations_list_view)!!
        assertEquals(listOf("Acme Weekly", "Globex Monthly"), (0 until list.count).map { list.adapter.getItem(it).toString() })
        // Both accounts are listed in this order, and the first is checked at start.
        assertEquals(0, list.checkedItemPosition)

        // Picking the second account makes its server name the app config's and starts
        // LibraryActivity as the picker finishes.
        shadowOf(list).performItemClick(1)
        ScreensTestLaunch.waitFor { picker.isFinishing }
        assertEquals("globex", profile.appConfig!!.serverName)
        assertEquals(LibraryActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
    }

    @Test
    fun replyWithoutAuthenticationOrAccountsIsAnError() {
        signIn("revoked@example.com")
        assertEquals(app.getString(R.string.ui_error_incorrect_password), ScreensTestLaunch.alertTitle())
        signIn("noaccounts@example.com")
        // Waiting for the title to change keeps the assert from reading the first sign-in's alert.
        ScreensTestLaunch.waitFor { ScreensTestLaunch.alertTitle() != app.getString(R.string.ui_error_incorrect_password) }
        assertEquals(app.getString(R.string.ui_error_connection_error) + ": No accounts", ScreensTestLaunch.alertTitle())
        // Neither failed reply leaves a stored auth response under this key.
        assertNull(profile.getString("preview.authResponse"))
    }
}
