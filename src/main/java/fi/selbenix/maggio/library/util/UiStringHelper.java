package fi.selbenix.maggio.library.util;

import androidx.annotation.Nullable;

import com.talentum.talouselama.R;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.model.LoginViewItem;

/**
 * Titles of the sign-in screens.
 */
public final class UiStringHelper
{
    private UiStringHelper()
    {
    }

    /**
     * The title of the form item, in the app's language when it is a known label; none without an item.
     */
    @Nullable
    public static String getSignInFormTitle(UiStringMapper mapper, UserProfile userProfile, @Nullable LoginViewItem item)
    {
        return item != null ? mapper.getResourceString(item.title) : null;
    }

    public static String getSignInTitle(LocaleContext localeContext, UserProfile userProfile)
    {
        return localeContext.getString(R.string.ui_sign_in_title);
    }
}
