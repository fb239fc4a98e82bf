/*
 * Configures the shared holders and providers that the sign-in and store screens read, without
 * going through the library launch. It starts a FileServer on port 18780 over stubs/data/server
 * with a SignInService route. It stores the given app config in the UserProfile and wires the
 * distribution service and entitlements to lambdas that read that profile on each call. The
 * returned server must be closed by the caller. waitFor and the alert helpers pump the main looper
 * so answers from server threads reach the UI.
 */
package fi.selbenix.maggio.library

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talentum.talouselama.R
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.stubs.FileServer
import fi.selbenix.stubs.SignInService
import java.io.File
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Sets up what the launch sets up for the sign-in and store screens (strings, networking, the
 * distribution service and its entitlements) against the stand-in server with the sign-in stand-in,
 * on the port that the endpoint resources name.
 */
object ScreensTestLaunch {
    const val LOGIN_FORM = """{"server_name": "acme", "login_view_configuration": {"items": [
        {"type": "sign_in", "title": "Sign in", "fields": [{"name": "username", "label": "Username"}, {"name": "password", "label": "Password"}],
         "buttons": [{"action": "sign_in", "name": "sign_in", "label": "Sign in"}]},
        {"type": "forgot_password", "title": "Reset password", "url": "http://localhost:18780/signin/forgot_password",
         "fields": [{"name": "email", "label": "Email"}], "buttons": [{"action": "forgot_password", "name": "send", "label": "Reset password"}]},
        {"type": "register", "title": "Register", "url": "http://localhost:18780/signin/register",
         "fields": [{"name": "email", "label": "Email"}, {"name": "password", "label": "Password"}, {"name": "postal_code", "label": "Postal code"}],
         "buttons": [{"action": "register", "name": "register", "label": "Continue"}]}]}}"""

    /**
     * Each setup step uses the same app. The networking object is created once and handed to the
     * holder, the distribution service and the entitlements setup.
     */
    fun start(appConfig: String = LOGIN_FORM): FileServer {
        val app = RuntimeEnvironment.getApplication()
        val server = FileServer(File("stubs/data/server"), 18780)
        server.addRoute(SignInService(File("stubs/data/signin-accounts.json")))

        LocaleContextHolder.configure(app)
        ProductAccessInformationProvider.configure(app)
        val networking = AppdataNetworkingPrivateApi.createAppdataNetworking(app)
        AppdataNetworkingHolder.configure(networking)
        val profile = UserProfile.newInstance(app)
        // The config is stored before the providers are configured; they read server name,
        // authorization and tokens through lambdas over this profile.
        profile.setAppConfig(appConfig)
        DistributionServiceProvider.configure(profile.issuesEtagStore, { profile.authorization }, { profile.appConfig?.serverName },
            networking, app.getString(R.string.m_distribution_service_endpoint), "http://localhost:18780/dist/%s", "", { null })
        // Work given to this executor is posted to the main looper and runs only when waitFor or a
        // test idles it. The other executor passed below runs work at once on the calling thread.
        val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }
        // Clears the provider that an earlier call of start may have left in the holder.
        DistEntitlementsProviderHolder.distEntitlementsProvider = null
        DistEntitlementsInitializer.configure(profile.publisherDataStore, profile.issuesJsonAlertConfigurationStore, { profile.authorization },
            { profile.maggioToken }, { profile.clearAuthorization() }, { profile.setTokenAuthorization(it) }, {}, {}, {}, networking, null,
            app.getSharedPreferences("entitlements", 0), app, mainThread, Executor { it.run() }, null, true)
        return server
    }

    /** The title of the newest alert, once there is one. */
    fun alertTitle(): String {
        // Waits until an alert exists, then reads the title of the latest one.
        waitFor { ShadowDialog.getLatestDialog() != null }
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    }

    /** The message of the newest alert, once there is one. */
    fun alertMessage(): String {
        // Reads the message view of the latest alert; when several alerts were shown, this is the
        // newest.
        waitFor { ShadowDialog.getLatestDialog() != null }
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    /** Runs the main looper until the condition holds (the stand-in answers on its own threads). */
    fun waitFor(condition: () -> Boolean) {
        // Twenty seconds of wall-clock time, with the looper idled and a 10 ms sleep in each
        // round.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
