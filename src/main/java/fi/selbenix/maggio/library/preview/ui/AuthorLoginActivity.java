/*
 * A login screen that checks a username and password against the distribution service using HTTP
 * Basic authorization. performAuthenticationRequest keeps the encoded credentials in mEncodedAuth,
 * shows progress, and starts the request with this activity as the callback. onRequestFinished
 * reads the result. Only an HTTP 200 response that reports "authenticated" and yields a first
 * account causes the raw response and the credentials to be saved to the user profile, after which
 * the activity finishes with an OK result. Every other outcome ends in an error alert.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.os.Bundle;

import com.talentum.talouselama.R;

import fi.selbenix.common.Log;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.model.Account;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorLoginActivity extends LoginActivity implements DistributionServiceHelper.DistributionServiceCallback {
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    /**
     * Holds the encoded credentials only from the start of the request until its response has been
     * handled.
     */
    private String mEncodedAuth;

    /**
     * Returns the first account parsed from the response; it serves as a check that at least one
     * account is present.
     */
    private Account getFirstAccount(JSONObject responseJson) throws JSONException {
        return Account.accountsFrom(responseJson, this).get(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Up navigation is turned off on this screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onRequestFinished(URLDownload download, boolean success, Exception exception) {
        int httpStatusCode = download.getHttpStatusCode();
        // Any failed request or status other than 200 ends here. A 401 is shown as a wrong
        // password, and anything else, for example 500, is shown as a connection error.
        if (!success || httpStatusCode != 200) {
            showProgressView(false);
            if (httpStatusCode == 401) {
                showExceptionAsAlert(this.mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
            } else {
                showExceptionAsAlert(this.mLocaleContext.getString(R.string.ui_error_connection_error), null);
            }
        } else {
            try {
                String responseBody = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
                JSONObject responseJson = new JSONObject(responseBody);
                // getBoolean throws a JSONException when the key is absent or not a boolean, so
                // such a body is reported through the catch below.
                if (responseJson.getBoolean("authenticated")) {
                    // Throws if the response holds no account
                    getFirstAccount(responseJson);
                    // The account picker reads this stored response later to list the accounts.
                    this.mUserProfile.setString("preview.authResponse", responseBody);
                    this.mUserProfile.setBasicAuthorization(this.mEncodedAuth);
                    showProgressView(false);
                    finishWithOkResult();
                } else {
                    showProgressView(false);
                    showExceptionAsAlert(this.mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
                }
            } catch (JSONException e) {
                Log.error("parsing response to json failed", e);
                showProgressView(false);
                String message = this.mLocaleContext.getString(R.string.ui_error_connection_error);
                String localizedMessage = e.getLocalizedMessage();
                if (localizedMessage != null) {
                    message = message + ": " + localizedMessage;
                }
                showExceptionAsAlert(message, null);
            }
        }
        // Clearing the credentials here means they are kept only for the duration of one request.
        this.mEncodedAuth = null;
    }

    @Override
    public void performAuthenticationRequest(String username, String password) {
        this.mEncodedAuth = NetworkUtils.encodeBasicAuthorization(username, password);
        showProgressView(true);
        // The endpoint comes from a string resource. The same Basic credentials are sent, and this
        // activity receives the result in onRequestFinished.
        new DistributionServiceHelper(getString(R.string.m_distribution_service_endpoint), AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(), "https://data.example/metadata/compat/preview/%s", "").performAuthenticateRequestWithBasicAuthorization(NetworkUtils.encodeBasicAuthorization(username, password), this);
    }
}
