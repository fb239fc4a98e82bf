/*
 * Runs the network calls behind the login screen. Sign-in sends either a username and password as
 * Basic authorization or an external token under the authenticator's own header scheme, and both
 * forms end in onAuthenticationRequestFinished. That callback stores a bearer token with product
 * access data, or the Basic credentials, in the UserProfile, marks analytics as signed in and
 * reports to the AuthenticationListener. Password reset and registration build JSON POSTs on the
 * shared download queue and hand the parsed response, or null, to their own listeners.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.IDistributionServiceProvider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.model.AppInfoProvider;
import fi.selbenix.maggio.library.model.AppInfoProviderHolder;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewServiceHelper
{

    /**
     * Each request takes exactly one of these listeners, and each path through its callback calls
     * it once.
     */
    public interface AuthenticationListener
    {
        void onAuthenticationFinished(AuthenticationResult result);
    }

    public interface ForgotPasswordListener
    {
        void onForgotPasswordFinished(ForgotPasswordResponse result);
    }

    public interface RegistrationListener
    {
        void onRegistrationFinished(RegistrationResponse result);
    }

    /**
     * Receives the rewrapped product access JSON after a token sign-in, or null when the reply
     * lacked it.
     */
    private final ProductAccessInformationProvider mProductAccessInformationProvider;

    private final IDistributionServiceProvider mDistributionServiceProvider;

    /**
     * The key read from a successful sign-in reply; its presence decides between token and Basic
     * storage.
     */
    private static final String MAGGIO_BEARER_TOKEN_KEY = "maggio_bearer_token";

    private final IUrlDownloadQueue mUrlDownloadQueue;

    public LoginViewServiceHelper(
            IUrlDownloadQueue urlDownloadQueue,
            ProductAccessInformationProvider productAccessInformationProvider,
            IDistributionServiceProvider distributionServiceProvider)
    {
        this.mUrlDownloadQueue = urlDownloadQueue;
        this.mProductAccessInformationProvider = productAccessInformationProvider;
        this.mDistributionServiceProvider = distributionServiceProvider;
    }

    /**
     * A null object, or a reply without this key, yields null instead of an exception, and the
     * caller takes null as "no token".
     */
    private static String getAuthToken(JSONObject json)
    {
        String authToken = null;
        if (json != null) {
            try {
                authToken = json.getString(MAGGIO_BEARER_TOKEN_KEY);
            } catch (JSONException ignored) {
            }
        }
        return authToken;
    }

    /**
     * Body text that is not a JSON object yields null, so getAuthToken then returns null too.
     */
    private static JSONObject getJSONResponse(String responseBody)
    {
        JSONObject json = null;
        try {
            json = new JSONObject(responseBody);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public void performAuthenticationRequest(
            final String username,
            final String password,
            final UserProfile userProfile,
            final AuthenticationListener listener)
    {
        // The credentials are encoded here for the request; the callback encodes them again for
        // storage if the reply has no token.
        String authString = NetworkUtils.encodeBasicAuthorization(username, password);
        mDistributionServiceProvider.newContentService().performAuthenticateRequestWithBasicAuthorization(
                authString,
                (download, networkSuccess, exception) -> onAuthenticationRequestFinished(download,
                        networkSuccess,
                        exception,
                        userProfile,
                        username,
                        password,
                        listener,
                        mProductAccessInformationProvider));
    }

    /**
     * Success requires both a finished transfer and status exactly 200; any other status, even
     * 201, goes to postLoginError with no explicit result type, where only a 401 with a body
     * becomes UNAUTHORIZED.
     */
    private static void onAuthenticationRequestFinished(URLDownload download,
                                                        boolean networkSuccess,
                                                        Throwable exception,
                                                        UserProfile userProfile,
                                                        String username,
                                                        String password,
                                                        AuthenticationListener listener,
                                                        ProductAccessInformationProvider productAccessInformationProvider)
    {
        int httpStatusCode = download.getHttpStatusCode();
        boolean success = networkSuccess && (httpStatusCode == 200);
        if (success) {
            String responseBody = new String(download.getDownloadedBytes(), Charset.forName("UTF-8"));
            JSONObject json = getJSONResponse(responseBody);
            String authToken = getAuthToken(json);

            // Three outcomes: a token stores token authorization and product access; no token but
            // both credentials stores Basic authorization; otherwise the listener gets
            // UNAUTHORIZED and no signed-in state is written.
            if (authToken != null) {
                String productAccessStr = null;
                // Only the product_access array is kept, wrapped in a new object, so a reply of
                // {"maggio_bearer_token":"t","product_access":[...]} is stored as
                // {"product_access":[...]}. A missing array leaves the string null.
                try {
                    JSONArray products = json.getJSONArray("product_access");
                    JSONObject object = new JSONObject();
                    object.put("product_access", products);
                    productAccessStr = object.toString();
                } catch (Exception e) {
                    Log.warn("Couldn't get product access info: " + e);
                }

                // The token is stored before the product access data, and the provider is called
                // even when that data is null.
                userProfile.setTokenAuthorization(authToken);
                productAccessInformationProvider.setProductAccessInformation(productAccessStr);

            }
            else if ((username != null) && (password != null)) {
                // Reached only for password sign-in with a 200 reply that holds no token.
                userProfile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization(username, password));
            } else {
                // The external-token path passes a null password, so a token-less 200 reply there
                // always ends here.
                postLoginError(download, listener, httpStatusCode, AuthenticationResult.ResultType.UNAUTHORIZED);
                return;
            }

            // The signed-in flags and the analytics event are set only once the branch above has
            // stored an authorization, so an UNAUTHORIZED answer records none of them.
            LibraryAnalytics analytics = LibraryAnalytics.INSTANCE;
            analytics.setSignedIn(true);
            AppInfoProvider appInfoProvider = AppInfoProviderHolder.INSTANCE.getAppInfoProvider();
            if (appInfoProvider != null) {
                appInfoProvider.setSignedIn(true);
            }
            analytics.write(Event.create("Sign in successful"));

            // For external sign-in this stores the synthetic name built in the token overload, not
            // a real username.
            userProfile.setUserName(username);

            // A SUCCESS result carries no response text, only the download.
            listener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.SUCCESS, null, download));
        } else {
            postLoginError(download, listener, httpStatusCode, null);
        }
    }

    public void performAuthenticationRequest(final String token,
                                             final Authenticator authenticator,
                                             final UserProfile userProfile,
                                             final AuthenticationListener listener)
    {
        // The header value is the authenticator's scheme, one space, then the token, so scheme
        // "Bearer" with token "abc" sends "Bearer abc".
        mDistributionServiceProvider.newContentService().performAuthenticateRequestWithAuthorizationHeader(
                authenticator.getAuthorizationHeaderScheme() + " " + token,
                (download, networkSuccess, exception) -> onAuthenticationRequestFinished(download,
                        networkSuccess,
                        exception,
                        userProfile,
                        "fi.selbenix.maggio.library.UserProfile.extauth" + authenticator.getDisplayName(),
                        null,
                        listener,
                        mProductAccessInformationProvider));

    }

    public void performForgotPasswordRequest(final String username,
                                             String url,
                                             final LoginViewServiceHelper.ForgotPasswordListener listener)
    {
        // An unparsable URL throws before anything is queued or logged, and the listener is never
        // called.
        URL dataURL = URLDownload.getUrlFromString(url);
        if (dataURL == null) {
            throw new IllegalStateException("Invalid URL.");
        }
        URLDownload download = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(dataURL);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");

        ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest(username);

        // The request object is serialized with a default Gson setup, so JSON keys follow
        // ForgotPasswordRequest's field names or annotations.
        String json = new GsonBuilder().create().toJson(forgotPasswordRequest);
        download.setBytesToUpload(json.getBytes(Charset.forName("UTF-8")));
        download.setListener(new URLDownload.Listener()
        {
            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, Exception error)
            {
                int statusCode = urlDownload.getHttpStatusCode();
                // Statuses 200, 201 and 206 count as success. Any other status or a failed
                // transfer passes null, so null means failure to the listener.
                if (success && ((statusCode == 200) || (statusCode == 201) || (statusCode == 206))) {
                    String responseBody = new String(urlDownload.getDownloadedBytes(), Charset.forName("UTF-8"));
                    Gson gson = new GsonBuilder().create();
                    // Gson gives null for an empty body, so a successful call can still deliver
                    // null.
                    ForgotPasswordResponse response = gson.fromJson(responseBody, ForgotPasswordResponse.class);

                    listener.onForgotPasswordFinished(response);
                } else {
                    listener.onForgotPasswordFinished(null);
                }
            }
        });

        // The analytics event is written when the request is queued, before any reply, so it
        // counts attempts, not successes.
        LibraryAnalytics.INSTANCE.write(Event.create("Forgot password request started"));
        mUrlDownloadQueue.queueDownload(download);

    }

    public void performRegisterUserRequest(HashMap<String, String> userData,
                                           String url,
                                           final LoginViewServiceHelper.RegistrationListener listener)
    {


        URL dataURL = URLDownload.getUrlFromString(url);
        if (dataURL == null) {
            throw new IllegalStateException("Invalid URL.");
        }
        URLDownload download = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(dataURL);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");

        // Each map entry becomes one top-level string property, for example {"username":"u1"};
        // order is not kept.
        JSONObject jsonObj = new JSONObject(userData);

        download.setBytesToUpload(jsonObj.toString().getBytes(Charset.forName("UTF-8")));
        download.setListener(new URLDownload.Listener()
        {
            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, Exception error)
            {
                int statusCode = urlDownload.getHttpStatusCode();
                // Same rule as the password reset: only 200, 201 and 206 with a finished transfer
                // give a parsed response; all else gives null.
                if (success && ((statusCode == 200) || (statusCode == 201) || (statusCode == 206))) {
                    String responseBody = new String(urlDownload.getDownloadedBytes(), Charset.forName("UTF-8"));

                    Gson gson = new GsonBuilder().create();
                    RegistrationResponse response = gson.fromJson(responseBody, RegistrationResponse.class);

                    listener.onRegistrationFinished(response);
                } else {
                    listener.onRegistrationFinished(null);
                }
            }
        });

        // As with the password reset, this records the attempt at queue time.
        LibraryAnalytics.INSTANCE.write(Event.create("Registration request started"));
        mUrlDownloadQueue.queueDownload(download);
    }

    /**
     * An explicit result type wins. Otherwise a 401 with a non-empty body becomes UNAUTHORIZED,
     * while a 401 with an empty body, a 500 or a failed transfer becomes ERROR. The response text
     * decoded as UTF-8 is attached in every case.
     */
    private static void postLoginError(
            URLDownload download,
            AuthenticationListener listener,
            int httpStatusCode,
            AuthenticationResult.ResultType resultType)
    {
        if (resultType != null) {
            listener.onAuthenticationFinished(new AuthenticationResult(resultType, download.getResponseAsUTF8String(), download));
        }
        else if ((download.getDownloadedBytes().length > 0) && (httpStatusCode == 401)) {
            listener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.UNAUTHORIZED, download.getResponseAsUTF8String(), download));
        } else {
            listener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.ERROR, download.getResponseAsUTF8String(), download));
        }
    }
}
