/*
 * Describes one entry of a login screen as deserialized by Gson: its texts, buttons, input fields,
 * a URL and a raw type string that getType turns into the Type enum. Optional button colors arrive
 * as hex strings and are turned into int colors through ColorUtils. getResourceId gives a built-in
 * button title only for the sign-in, register and forgot-password types.
 */
package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;
import com.talentum.talouselama.R;

import fi.selbenix.common.utils.ColorUtils;

import java.util.Arrays;

public class LoginViewItem
{
    public String title;
    public String subtitle;
    public LoginViewItemButton[] buttons;
    public LoginViewItemField[] fields;
    public String url;
    public String description;
    public String type;

    /**
     * The snake_case JSON names are mapped onto these camelCase fields by Gson.
     */
    @SerializedName(value = "external_authenticator")
    public String externalAuthenticator;
    @SerializedName(value = "button_background_color")
    public String buttonBackgroundColor;
    @SerializedName(value = "button_text_color")
    public String buttonTextColor;

    /**
     * Only the background color is checked; buttonTextColor plays no part in this answer.
     */
    public boolean hasCustomButtonColors() {
        return buttonBackgroundColor != null;
    }

    public int getButtonBackgroundColor() {
        return ColorUtils.colorFromRGBHexString(buttonBackgroundColor);
    }

    public int getButtonTextColor() {
        return ColorUtils.colorFromRGBHexString(buttonTextColor);
    }

    /**
     * Every other type, including the external, browser and paywall types, gives -1 rather than a
     * resource id.
     */
    public int getResourceId() {
        if (getType() == Type.SIGN_IN) {
            return R.string.ui_button_title_sign_in;
        } else if (getType() == Type.REGISTER) {
            return R.string.ui_button_title_register;
        } else if (getType() == Type.FORGOT_PASSWORD) {
            return R.string.ui_button_title_forgot_password;
        } else {
            return -1;
        }
    }

    /**
     * Shared by items and buttons; buttons parse only to REGISTER, FORGOT_PASSWORD, SIGN_IN or
     * INVALID.
     */
    public enum Type {
        REGISTER,
        FORGOT_PASSWORD,
        SIGN_IN,
        INVALID,
        SIGN_IN_EXTERNAL,
        EXTERNAL_BROWSER,
        IN_APP_BROWSER,
        PAYWALL_SIGN_IN
    }

    /**
     * Matching is exact and case-sensitive. Both "external_url" and "external_browser" give
     * EXTERNAL_BROWSER, and any unlisted string, such as "Register", gives INVALID.
     */
    public Type getType() {
        if (type.equals("register")) {
            return Type.REGISTER;
        } else if (type.equals("forgot_password")) {
            return Type.FORGOT_PASSWORD;
        } else if (type.equals("sign_in")) {
            return Type.SIGN_IN;
        } else if (type.equals("sign_in_external")) {
            return Type.SIGN_IN_EXTERNAL;
        } else if (type.equals("external_url")) {
            return Type.EXTERNAL_BROWSER;
        } else if (type.equals("external_browser")) {
            return Type.EXTERNAL_BROWSER;
        } else if (type.equals("in_app_browser")) {
            return Type.IN_APP_BROWSER;
        } else if (type.equals("paywall_sign_in")) {
            return Type.PAYWALL_SIGN_IN;
        } else {
            return Type.INVALID;
        }
    }

    @Override
    public String toString()
    {
        // Description, external authenticator and the color fields are left out of this text.
        return "LoginViewItem{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", buttons=" + Arrays.toString(buttons) +
                ", fields=" + Arrays.toString(fields) +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                '}';
    }


}
