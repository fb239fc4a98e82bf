package fi.selbenix.common.urldownload;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/** A cookie with the URL it came from, which is also its storage key. */
public class CookieWithURL {
    public final Cookie cookie;
    public final HttpUrl url;

    public CookieWithURL(Cookie cookie, HttpUrl url) {
        this.cookie = cookie;
        this.url = url;
    }
}
