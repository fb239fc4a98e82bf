/*
 * Robolectric tests run LoginActivity against a stub file server that ScreensTestLaunch.start
 * brings up before each test and that is closed after it. Each test starts the activity, switches
 * form with a bottom button where needed, fills the fields and presses the primary button. It then
 * checks the activity result, the shown alert or field error, and the authorization stored in
 * UserProfile.
 */
package fi.selbenix.maggio.library.login.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import com.talentum.talouselama.R
import fi.selbenix.common.networking.NetworkUtils
import fi.selbenix.maggio.library.ScreensTestLaunch
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.stubs.FileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var server: FileServer
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read builds a new UserProfile from the application instead of holding one
     * made before the activity stored anything.
     */
    private val profile get() = UserProfile.newInstance(app)

    @Before
    fun setUp() {
        server = ScreensTestLaunch.start()
    }

    @After
    fun tearDown() = server.close()

    private fun start(intent: Intent = Intent(app, LoginActivity::class.java)) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * The !! makes a missing view fail the test at once with a NullPointerException.
     */
    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    private fun Activity.field(id: Int) = view<AppCompatEditText>(id)

    private fun Activity.fill(vararg values: String) {
        // zip stops at the shorter list, so fill("a") sets only the email field and leaves the
        // password and third field as they were; a fourth value would be dropped.
        listOf(R.id.m_email, R.id.m_password, R.id.m_field3).zip(values).forEach { (id, value) -> field(id).setText(value) }
    }

    /** The form's own action is the last of the top buttons. */
    private fun Activity.primaryButton(): Button {
        val buttons = view<LinearLayout>(R.id.m_top_buttons)
        return buttons.getChildAt(buttons.childCount - 1) as Button
    }

    private fun Activity.bottomButton(title: String): Button {
        val buttons = view<LinearLayout>(R.id.m_bottom_buttons)
        // first throws NoSuchElementException when no button in the bottom row has exactly that
        // title.
        return (0 until buttons.childCount).map { buttons.getChildAt(it) }.filterIsInstance<Button>().first { it.text == title }
    }

    @Test
    fun showsConfiguredFormAndKnownUserSignsIn() {
        val activity = start()
        assertEquals("Sign in", activity.view<android.widget.TextView>(R.id.m_title).text.toString())
        assertEquals(app.getString(R.string.ui_login_username), activity.field(R.id.m_email).hint.toString())
        assertEquals(View.VISIBLE, activity.field(R.id.m_password).visibility)
        // The default sign-in form shows the password field but hides the third one, which only
        // the register test fills.
        assertEquals(View.GONE, activity.field(R.id.m_field3).visibility)

        activity.fill("reader@example.com", "reader-pass")
        activity.primaryButton().performClick()
        // Sign-in completes asynchronously, so the result code and the stored bearer token are
        // read only once the activity is finishing.
        ScreensTestLaunch.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Bearer token-reader-1", profile.authorization)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val activity = start()
        activity.fill("basic@example.com", "wrong")
        activity.primaryButton().performClick()
        assertEquals(app.getString(R.string.ui_error_incorrect_password), ScreensTestLaunch.alertTitle())
        // A refused sign-in leaves no authorization stored.
        assertNull(profile.authorization)
    }

    @Test
    fun emptyFieldsAreNotSent() {
        val activity = start()
        // With nothing filled in, validation puts a required-field error on the email field; the
        // check at the end confirms that neither attempt opened a dialog.
        activity.primaryButton().performClick()
        assertEquals(app.getString(R.string.ui_error_field_required), activity.field(R.id.m_email).error)
        // An empty password is reported as an incorrect one.
        activity.fill("basic@example.com")
        activity.primaryButton().performClick()
        assertEquals(app.getString(R.string.ui_error_incorrect_password), activity.field(R.id.m_password).error)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun forgotPasswordAsksTheService() {
        val activity = start()
        activity.bottomButton(app.getString(R.string.ui_button_title_forgot_password)).performClick()
        // The forgot-password form hides the password field, so only the email is sent.
        assertEquals(View.GONE, activity.field(R.id.m_password).visibility)
        activity.fill("nobody@example.com")
        activity.primaryButton().performClick()
        assertEquals("No account was found for nobody@example.com", ScreensTestLaunch.alertTitle())
        activity.fill("basic@example.com")
        activity.primaryButton().performClick()
        // Both replies show an alert, so waiting for the title to change keeps the next assert
        // from reading the first reply's alert.
        ScreensTestLaunch.waitFor { ScreensTestLaunch.alertTitle() != "No account was found for nobody@example.com" }
        assertEquals(app.getString(R.string.ui_forgot_email_success), ScreensTestLaunch.alertTitle())
    }

    @Test
    fun registeringSignsTheNewUserIn() {
        val activity = start()
        activity.bottomButton(app.getString(R.string.ui_button_title_register)).performClick()
        activity.fill("new@example.com", "new-pass", "00100")
        activity.primaryButton().performClick()
        ScreensTestLaunch.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Registration stores Basic authorization built from the new email and password, not a
        // bearer token as sign-in does.
        assertEquals(NetworkUtils.encodeBasicAuthorization("new@example.com", "new-pass"), profile.authorization)
    }

    @Test
    fun deepLinkWithTokenSignsIn() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("com.example.magazine://signin?token=linked-token&displayname=Reader"))
        val activity = start(link.setClass(app, LoginActivity::class.java))
        // This is asserted straight after start, before any waiting: the token from the link's
        // query is stored with a Bearer prefix while the activity is set up.
        assertEquals("Bearer linked-token", profile.authorization)
        ScreensTestLaunch.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
