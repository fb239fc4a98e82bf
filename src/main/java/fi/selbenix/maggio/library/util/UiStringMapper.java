/*
 * Maps a fixed set of English UI strings to Android string resource ids and resolves them through
 * a locale context. The map and the context are set up once, when the single enum constant is
 * built. getResourceString returns null for null input, the localized text for a mapped string,
 * and the input unchanged otherwise.
 */
package fi.selbenix.maggio.library.util;

import com.talentum.talouselama.R;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;

import java.util.HashMap;
import java.util.Map;

public enum UiStringMapper {
    INSTANCE;

    private final LocaleContext mLocaleContext;
    private final Map<String, Integer> mStringMap;

    UiStringMapper() {
        // Read once at construction, so this instance keeps whatever context the holder returned
        // on first use of the enum.
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mStringMap = new HashMap<>();
        mStringMap.put("Sign In", R.string.ui_login_sign_in);
        // Both capitalizations share one resource, so either spelling resolves to the same
        // localized text.
        mStringMap.put("Sign in", R.string.ui_login_sign_in);
        mStringMap.put("Email", R.string.ui_login_email);
        mStringMap.put("Username", R.string.ui_login_username);
        mStringMap.put("Password", R.string.ui_login_password);
        mStringMap.put("Reset password", R.string.ui_login_reset_password);
        mStringMap.put("Activate", R.string.ui_login_activate);
        mStringMap.put("Subscriber number", R.string.ui_login_subscriber_number);
        mStringMap.put("Postal code", R.string.ui_login_postal_code);
        mStringMap.put("Continue", R.string.ui_login_continue);
        mStringMap.put("Forgot email", R.string.ui_login_forgot_email);
        mStringMap.put("To download the issue below", R.string.ui_login_download_issue);
        mStringMap.put("Activate your subscriber account", R.string.ui_login_activate_account);
        mStringMap.put("Did you forget your password?", R.string.ui_login_forget_password);
        mStringMap.put("Fill in your email in the field below", R.string.ui_login_fill_in_email);
        mStringMap.put("Type in your subscriber details below", R.string.ui_login_subscriber_details);
    }

    public String getResourceString(String rawString) {
        if (rawString == null) {
            return null;
        }

        // Unmapped strings (or lookup failures) fall back to the raw string
        try {
            // For an unmapped string, get returns null and unboxing it to int throws
            // NullPointerException, which the catch below turns into the raw-string result.
            int id = mStringMap.get(rawString);
            return mLocaleContext.getString(id);
        } catch (Exception e) {
            return rawString;
        }
    }
}
