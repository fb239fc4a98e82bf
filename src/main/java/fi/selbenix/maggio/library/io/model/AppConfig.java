/*
 * Gson fills the fields by reflection from their @SerializedName keys, so renaming a field's
 * annotation changes what is read. Fields without the annotation, such as tabs, are read by their
 * field names. Keys missing from the JSON leave fields at Java defaults: null for objects and
 * boxed values, false for booleans and 0 for productsType. Some values are private and reached
 * through getters that convert them, such as the ad placement mode and the tint colour.
 */
package fi.selbenix.maggio.library.io.model;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.utils.ColorUtils;
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode;
import fi.selbenix.editions.internal.model.IapProducts;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;

import java.util.List;

/**
 * The app config that the app config sync downloads: JSON with snake_case keys, read with Gson.
 * Sub-configurations that only their own components read are kept as JSON objects.
 */
public class AppConfig {

    /**
     * The nested classes are static, so Gson can create them without an outer AppConfig instance.
     */
    public static class PaywallConfiguration {
        @SerializedName("news_paywall_meter_config")
        public JsonObject newsPaywallMeterConfig;
        @SerializedName("iap_products")
        public IapProducts iapProducts;
    }

    public static class NewsConfig {
        @SerializedName("feed_filter_function_js")
        public String feedFilterFunctionJs;
        @SerializedName("access_entitlements")
        public String[] accessEntitlements;
    }

    public static class ColorsConfiguration {
        /**
         * Kept as hex text; getLibraryTintColor() converts it on each call.
         */
        @SerializedName("library_tint_color")
        private String libraryTintColor;

        /**
         * The colour of the hex text ("RRGGBB" or "AARRGGBB", with or without "#"), or null when
         * there is none.
         */
        @Nullable
        public Integer getLibraryTintColor() {
            return libraryTintColor != null ? ColorUtils.colorFromRGBHexString(libraryTintColor) : null;
        }
    }

    public static class DebuggingConfiguration {
        /**
         * False when the key or the whole debugging object is absent.
         */
        @SerializedName("enable_appdata_networking_analytics")
        public boolean enableAppdataNetworkingAnalytics;
    }

    @SerializedName("server_name")
    public String serverName;
    @SerializedName("richie_app_id")
    public String richieAppId;
    public String iv;
    public String key;
    /**
     * Read only through isMaggioEnabled(); a missing key means false.
     */
    @SerializedName("maggio_enabled")
    private boolean maggioEnabled;
    @SerializedName("enable_crosswords")
    public boolean enableCrosswords;
    @SerializedName("epaper_ad_placement_mode")
    private String epaperAdPlacementMode;
    @SerializedName("network_error_reporting_disabled")
    private boolean networkErrorReportingDisabled;
    @SerializedName("editions_issue_list_url")
    public String editionsIssueListUrl;
    @SerializedName("editions_issue_metadata_url")
    private String editionsIssueMetadataUrl;
    @SerializedName("entitlements_worker_url")
    public String entitlementsWorkerUrl;
    @SerializedName("disable_entitlements_refresh_in_background")
    public boolean disableEntitlementsRefreshInBackground;
    @SerializedName("iap_verify_url")
    public String iapVerifyUrl;
    @SerializedName("paywall_configuration")
    public PaywallConfiguration paywallConfiguration;
    @SerializedName("news_config")
    public NewsConfig newsConfig;
    @SerializedName("colors_configuration")
    public ColorsConfiguration colorsConfiguration;
    @SerializedName("debugging_configuration")
    public DebuggingConfiguration debuggingConfiguration;
    @SerializedName("privacy_policy_configuration")
    public JsonObject privacyPolicyConfiguration;
    @SerializedName("external_cmp_config")
    public JsonObject externalCmpConfig;
    @SerializedName("review_prompt_config")
    public JsonObject reviewPromptConfig;
    @SerializedName("http_analytics_configuration")
    public JsonObject httpAnalyticsConfiguration;
    @SerializedName("external_authenticators")
    public String[] externalAuthenticators;
    @SerializedName("login_view_configuration")
    public LoginViewConfiguration loginViewConfiguration;
    /**
     * A missing key gives 0.
     */
    @SerializedName("products_type")
    public int productsType;
    @SerializedName("tab_groups")
    public List<TabGroupConfig> tabGroups;
    public List<TabConfiguration> tabs;
    @SerializedName("push_registration_url")
    public String pushRegistrationUrl;
    @SerializedName("asset_pack_url")
    public String assetPackUrl;
    /**
     * Boxed, so a missing key stays null rather than becoming 0.
     */
    @SerializedName("issue_max_zoom_factor")
    public Float issueMaxZoomFactor;
    @SerializedName("page_view_includes_duration")
    public boolean pageViewIncludesDuration;

    /**
     * Returns null for text that is not a JSON object.
     */
    @Nullable
    public static AppConfig fromJson(@Nullable String json) {
        // Null text returns null without calling Gson.
        if (json == null) {
            return null;
        }
        try {
            // JsonSyntaxException is a JsonParseException, so malformed text or a wrongly typed
            // value, such as "products_type": "abc", also gives null.
            return new Gson().fromJson(json, AppConfig.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public boolean hasRichieAppId() {
        // An id that is present but empty counts the same as a missing one.
        return richieAppId != null && !richieAppId.isEmpty();
    }

    public boolean isMaggioEnabled() {
        return maggioEnabled;
    }

    public boolean isNetworkErrorReportingDisabled() {
        return networkErrorReportingDisabled;
    }

    public String getEditionsIssueMetadataUrl() {
        return editionsIssueMetadataUrl;
    }

    /**
     * "dynamic" gives DYNAMIC; any other value, or none, gives PREPLACED.
     */
    public EpaperAdPlacementMode getEpaperAdPlacementMode() {
        // Calling equals on the literal keeps a null field from throwing; the match is
        // case-sensitive, so "Dynamic" gives PREPLACED.
        return "dynamic".equals(epaperAdPlacementMode) ? EpaperAdPlacementMode.DYNAMIC : EpaperAdPlacementMode.PREPLACED;
    }
}
