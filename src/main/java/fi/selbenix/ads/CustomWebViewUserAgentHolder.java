/*
 * Process-wide singleton that builds a WebView user agent once from the platform default and then
 * hands it to callers. It must be configured before it is read.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;

public enum CustomWebViewUserAgentHolder {
    INSTANCE;

    private String customWebViewUserAgent;

    public void configureCustomWebViewUserAgent(@NonNull Context context, @NonNull String sdkVersion, @NonNull String richieBundleIdentifier, @NonNull String nameAndVersion) {
        String standardUserAgent = WebSettings.getDefaultUserAgent(context);

        // Appends an SDK version token, then identifier/nameAndVersion, separated by spaces.
        customWebViewUserAgent = standardUserAgent + " " + "Richie/" + sdkVersion + " " + richieBundleIdentifier + "/" + nameAndVersion;
    }

    @NonNull
    public String customWebViewUserAgent() {
        return customWebViewUserAgent;
    }
}
