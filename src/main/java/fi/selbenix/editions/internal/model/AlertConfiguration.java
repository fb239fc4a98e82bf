/*
 * Gson model for an alert with a title, identifier, buttons that each carry a title and action
 * URL, and a rule for how often it is shown.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AlertConfiguration {
    public Button[] buttons;
    public String title;
    public String identifier;

    @Retention(RetentionPolicy.SOURCE)
    public @interface NagType {}

    public static final int NAG_TYPE_ALWAYS = 0;
    public static final int NAG_TYPE_ONCE = 1;

    @SerializedName("nag_type")
    public String nagType;

    public static class Button {
        public String title;

        @SerializedName("actionURL")
        public String actionUrl;
    }

    @NagType
    public int getNagType() {
        // Only the exact lowercase strings "always" and "once" are recognized; null or anything
        // else logs a warning and falls back to NAG_TYPE_ONCE.
        if ("always".equals(nagType)) {
            return NAG_TYPE_ALWAYS;
        }
        if ("once".equals(nagType)) {
            return NAG_TYPE_ONCE;
        }

        Log.warn("Invalid nag type '" + nagType + "'.");
        return NAG_TYPE_ONCE;
    }
}
