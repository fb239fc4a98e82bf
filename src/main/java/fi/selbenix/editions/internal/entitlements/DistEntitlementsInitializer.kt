package fi.selbenix.editions.internal.entitlements

import android.app.Application
import android.content.SharedPreferences
import fi.selbenix.common.interfaces.AppdataNetworking
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * Makes the distribution service's entitlements provider and puts it in
 * DistEntitlementsProviderHolder. Without a server name in the app config there is no service to
 * ask, and the holder keeps what it had.
 */
object DistEntitlementsInitializer {
    fun configure(
        publisherDataStore: SharedPreferences,
        alertConfigurationStore: SharedPreferences,
        authorization: () -> String?,
        maggioToken: () -> String?,
        clearAuthorization: () -> Unit,
        setTokenAuthorization: (String) -> Unit,
        onSignedInChanged: (Boolean) -> Unit,
        onGlobalAttributes: (JSONObject) -> Unit,
        onError: (Exception) -> Unit,
        appdataNetworking: AppdataNetworking,
        jwtProvider: JwtProvider?,
        sharedPreferences: SharedPreferences,
        application: Application,
        mainThreadExecutor: Executor,
        backgroundExecutor: Executor,
        editionsIssueMetadataUrl: String?,
        hasServerName: Boolean,
    ) {
        if (!hasServerName) return
        DistEntitlementsProviderHolder.distEntitlementsProvider = DistEntitlementsProvider(
            publisherDataStore,
            alertConfigurationStore,
            authorization,
            clearAuthorization,
            setTokenAuthorization,
            onSignedInChanged,
            onGlobalAttributes,
            onError,
            jwtProvider,
            sharedPreferences,
            mainThreadExecutor,
            backgroundExecutor,
        )
    }
}
