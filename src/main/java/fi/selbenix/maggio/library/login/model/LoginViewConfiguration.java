/*
 * Models the description of a login screen as read from JSON by Gson, with snake_case keys mapped
 * onto the generic information fields. A static factory builds a minimal sign-in screen of the
 * same shape locally. Items are matched by the Type parsed from each item's type string, not by
 * the raw string.
 */
package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;
import com.talentum.talouselama.R;

import fi.selbenix.editions.internal.util.LocaleContext;

import java.util.Arrays;

public class LoginViewConfiguration
{

    public static LoginViewConfiguration createBasicLoginConfiguration(LocaleContext localeContext)
    {
        // The canned screen has one sign_in item with one button and a username and a password
        // field, all labels localized. legacy stays false and both generic information fields stay
        // null.
        LoginViewConfiguration canned = new LoginViewConfiguration();

        LoginViewItem item = new LoginViewItem();
        item.title = localeContext.getString(R.string.ui_action_sign_in);
        item.type = "sign_in";
        item.buttons = new LoginViewItemButton[1];
        item.buttons[0] = new LoginViewItemButton();
        // "sign_in" as both the item type and the button action parses to SIGN_IN in
        // LoginViewItem.getType and LoginViewItemButton.getType.
        item.buttons[0].action = "sign_in";
        item.buttons[0].name = "sign_in";
        item.buttons[0].label = localeContext.getString(R.string.ui_action_sign_in);
        item.fields = new LoginViewItemField[2];
        item.fields[0] = new LoginViewItemField();
        item.fields[0].name = "username";
        item.fields[0].label = localeContext.getString(R.string.ui_login_prompt_email);
        item.fields[1] = new LoginViewItemField();
        item.fields[1].name = "password";
        item.fields[1].label = localeContext.getString(R.string.ui_login_prompt_password);

        canned.items = new LoginViewItem[1];
        canned.items[0] = item;

        return canned;
    }

    public boolean legacy;
    public LoginViewItem[] items;
    @SerializedName(value = "generic_information")
    public String genericInformation;
    @SerializedName(value = "generic_information_title")
    public String genericInformationTitle;

    /**
     * Scans in array order and returns the first item whose parsed type matches, so a later item
     * of the same type is never returned. Null means no match.
     */
    public LoginViewItem getItem(LoginViewItem.Type type)
    {
        for (LoginViewItem item : items) {
            if (item.getType() == type) {
                return item;
            }
        }

        return null;
    }

    /**
     * Only the first item decides; an empty array gives false even if a later position would hold
     * a paywall item.
     */
    public boolean isPaywallSignInConfiguration() {
        if (items.length >= 1) {
            return items[0].getType() == LoginViewItem.Type.PAYWALL_SIGN_IN;
        }

        return false;
    }

    @Override
    public String toString()
    {
        // The generic information fields are left out of this text.
        return "LoginViewConfiguration{" +
                "legacy=" + legacy +
                ", items=" + Arrays.toString(items) +
                '}';
    }
}
