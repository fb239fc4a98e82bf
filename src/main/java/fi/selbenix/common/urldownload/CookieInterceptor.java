/*
 * Keeps an in-memory cookie jar for OkHttp requests, mirrored into private SharedPreferences where
 * each key is a URL string and each value a serialized cookie. The constructor loads stored
 * cookies and deletes expired entries. Then intercept attaches unexpired matching cookies to each
 * request, prunes expired ones, and records every Set-Cookie from the response before rewriting
 * storage. The list is a CopyOnWriteArrayList, so intercept iterates a snapshot without locking
 * while addCookie and persistCookies synchronize on the interceptor.
 */
package fi.selbenix.common.urldownload;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.Log;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CookieInterceptor implements Interceptor {
    private final SharedPreferences sharedPreferences;
    private final List<CookieWithURL> mCookies;

    public CookieInterceptor(Context context) {
        sharedPreferences = context.getSharedPreferences("CookieInterceptorStorage", Context.MODE_PRIVATE);

        final long currentTime = System.currentTimeMillis();

        final ArrayList<CookieWithURL> currentCookies = new ArrayList<>();
        final ArrayList<CookieWithURL> expiredCookies = new ArrayList<>();

        for (Map.Entry<String, ?> cookieItem : sharedPreferences.getAll().entrySet()) {
            Log.debug("map value: " + cookieItem.getKey());
            HttpUrl url = HttpUrl.parse(cookieItem.getKey());
            // Entries whose key is not an http or https URL are skipped but left in storage.
            if (null == url) continue;

            Cookie cookie;
            try {
                // The cast sits inside the try, so a non-string value is logged and skipped like
                // an unparsable cookie.
                cookie = Cookie.parse(url, (String) cookieItem.getValue());
                if (null == cookie) continue;
            } catch (Exception e) {
                Log.error("Could not parse previously set cookie", e);
                continue;
            }

            // Only cookies expiring strictly after now are kept; an expiry equal to now counts as
            // expired.
            if (cookie.expiresAt() > currentTime) {
                currentCookies.add(new CookieWithURL(cookie, url));
                Log.debug("Loaded cookie: " + cookie.name());
            } else {
                expiredCookies.add(new CookieWithURL(cookie, url));
            }
        }

        if (expiredCookies.size() > 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (CookieWithURL expiredCookie : expiredCookies) {
                // The URL string is the storage key, so this deletes that URL's whole entry; apply
                // writes the change asynchronously.
                editor.remove(expiredCookie.url.url().toString());
            }
            editor.apply();
        }

        mCookies = new CopyOnWriteArrayList<>(currentCookies);
    }

    /**
     * A cookie with the same name, domain and path is replaced even if it came from a different
     * URL, and the new cookie goes to the end of the list.
     */
    private synchronized void addCookie(Cookie newCookie, HttpUrl url) {
        Iterator<CookieWithURL> existingCookieIterator = mCookies.iterator();
        // Matches are collected first and removed afterwards because the CopyOnWriteArrayList
        // iterator does not support remove.
        ArrayList<CookieWithURL> toDelete = new ArrayList<>(mCookies.size());

        while (existingCookieIterator.hasNext()) {
            CookieWithURL existingCookie = existingCookieIterator.next();
            Cookie cookie = existingCookie.cookie;
            if (cookie.name().equals(newCookie.name()) && cookie.domain().equals(newCookie.domain()) &&
                cookie.path().equals(newCookie.path())) {
                toDelete.add(existingCookie);
            }
        }

        for (CookieWithURL cookieToDelete : toDelete) {
            Log.debug("Removing existing cookie " + cookieToDelete.cookie.name());
            removeCookie(cookieToDelete);
        }

        mCookies.add(new CookieWithURL(newCookie, url));
        Log.debug("Collected cookie: " + newCookie.name());
    }

    /**
     * Rewrites the storage from the list, so a cookie that was replaced, even from another URL, or
     * that expired is stored no more. Keys are per URL, so of several persistent cookies from one
     * URL, the last one in the list is the value stored.
     */
    private synchronized void persistCookies() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        for (CookieWithURL cookie : mCookies) {
            if (cookie.cookie.persistent()) {
                editor.putString(cookie.url.url().toString(), cookie.cookie.toString());
            }
        }
        editor.apply();
    }

    private void removeCookie(CookieWithURL cookie) {
        mCookies.remove(cookie);
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals, and any
     * change they make affects later requests.
     */
    public List<CookieWithURL> getCookies() {
        return mCookies;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long now = System.currentTimeMillis();

        // Find cookies matching request
        ArrayList<Cookie> cookiesToAdd = new ArrayList<>();
        ArrayList<CookieWithURL> expiredCookies = new ArrayList<>();

        for (CookieWithURL cookieWithURL : mCookies) {
            // OkHttp gives cookies without Expires or Max-Age a far-future expiry, so only cookies
            // with a real past expiry are pruned here.
            if (cookieWithURL.cookie.expiresAt() < now) {
                expiredCookies.add(cookieWithURL);
                continue;
            }

            if (cookieWithURL.cookie.matches(request.url())) {
                cookiesToAdd.add(cookieWithURL.cookie);
            }
        }

        // After collecting cookies that need to be added, delete any expired cookies from the
        // local stored copy
        if (expiredCookies.size() > 0) {
            for (CookieWithURL cookieWithURL : expiredCookies) {
                removeCookie(cookieWithURL);
            }

            // Storage is rewritten only when something was pruned; the request proceeds either
            // way.
            persistCookies();
        }

        Response response = null;
        if (cookiesToAdd.size() > 0) {
            Request.Builder newRequest = request.newBuilder();
            for (Cookie cookie : cookiesToAdd) {
                String cookiePair = cookie.name() + "=" + cookie.value();
                // Each matching cookie becomes its own Cookie header line, in list order, appended
                // to any Cookie headers the request already had.
                newRequest.addHeader("Cookie", cookiePair);
                Log.verbose("Will add: " + cookie.name() + " to " + request.url().url().toString());
            }
            response = chain.proceed(newRequest.build());
        } else {
            response = chain.proceed(request);
        }

        boolean shouldPersist = false;
        // Collect any new cookies coming from the server
        for (String cookieString : response.headers("Set-Cookie")) {
            Cookie cookie;
            try {
                // Cookies are parsed against the request's URL, which sets their default domain
                // and path and decides whether a Domain attribute is accepted.
                cookie = Cookie.parse(request.url(), cookieString);
                if (null == cookie) continue;
            } catch (Exception e) {
                Log.error("Could not parse received cookie", e);
                continue;
            }

            addCookie(cookie, request.url());
            shouldPersist = true;
        }

        // One storage rewrite covers all Set-Cookie headers of this response; a response with
        // none, or only unparsable ones, leaves storage untouched.
        if (shouldPersist) {
            persistCookies();
        }

        return response;
    }
}
