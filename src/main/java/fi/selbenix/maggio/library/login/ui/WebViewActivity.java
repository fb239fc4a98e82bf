/*
 * Opens a page in a WebView that fills the screen and checks each link the page navigates to. A
 * hierarchical link with a "token" query parameter, or with both "username" and "password", goes
 * back to the caller as an ACTION_VIEW intent under RESULT_SIGN_IN_LINK, and the screen closes;
 * any other link loads in the page.
 */
package fi.selbenix.maggio.library.login.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a page of the sign-in form in the app. A link that carries sign-in credentials (a "token",
 * or a "username" and "password") ends the page and hands the link to the sign-in screen.
 */
public class WebViewActivity extends AppCompatActivity
{
    public static final int RESULT_SIGN_IN_LINK = 98572345;
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    /**
     * Builds the launch intent. The title may be null, and onCreate passes it to setTitle
     * unchanged.
     */
    public static Intent intent(Context context, String url, @Nullable String title)
    {
        return new Intent(context, WebViewActivity.class).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                final Uri uri = request.getUrl();
                if (uri.isHierarchical() && (uri.getQueryParameter("token") != null
                    || (uri.getQueryParameter("username") != null && uri.getQueryParameter("password") != null))) {
                    setResult(RESULT_SIGN_IN_LINK, new Intent(Intent.ACTION_VIEW, uri));
                    finish();
                    // Returning true keeps the WebView from loading the link itself.
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
