/*
 * Keeps one profile per application context. User settings and authorization live in a
 * SharedPreferences file, while the app config is a JSON file in the files directory that is read
 * lazily and cached in memory. setAppConfig writes the file, swaps the cached config, then
 * notifies the listeners registered through addAppConfigListener. The getters for UI, zoom,
 * products, analytics and tabs all go through getAppConfig and fall back to defaults when no
 * config is stored. Separate preference files hold issue ETags, publisher data and alert
 * configuration.
 */
package fi.selbenix.maggio.library;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's settings and authorization (in SharedPreferences) and the app config (a JSON file in
 * the files directory). All callers in one application share one profile, so a sign-in or a new
 * app config is seen by every holder of it.
 */
public class UserProfile {

    public interface AppConfigListener {
        void onAppConfigUpdated();
    }

    private static final String PREFERENCES_NAME = "fi.selbenix.maggio.library.UserProfile";
    private static final String KEY_BASIC_AUTHORIZATION = "basic_authorization";
    private static final String KEY_TOKEN = "maggio_token";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_NEWS_OFFLINE_DOWNLOAD_MODE = "news_offline_download_mode";
    private static final String KEY_STORAGE_LOCATION = "storage_location";
    private static final String APP_CONFIG_FILE = "appconfig.json";
    private static final float DEFAULT_ZOOM_FACTOR = 2.0f;
    /**
     * An ARGB color with a fully opaque top byte. As a Java int literal its value is negative.
     */
    private static final int DEFAULT_TINT_COLOR = 0xFF1565C0;

    @Nullable
    private static UserProfile sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    /**
     * A copy-on-write list lets setAppConfig iterate over the listeners while another thread, or a
     * listener itself, adds one, without a ConcurrentModificationException.
     */
    private final List<AppConfigListener> mAppConfigListeners = new CopyOnWriteArrayList<>();
    @Nullable
    private AppConfig mAppConfig;
    private boolean mAppConfigLoaded;

    private UserProfile(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the profile of the application that the context belongs to.
     */
    public static synchronized UserProfile newInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        UserProfile instance = sInstance;
        // If the cached profile was made for a different application context, a new profile
        // replaces it as the shared instance.
        if (instance == null || instance.mContext != applicationContext) {
            instance = new UserProfile(applicationContext);
            sInstance = instance;
        }
        return instance;
    }

    // App config

    public void addAppConfigListener(AppConfigListener listener) {
        mAppConfigListeners.add(listener);
    }

    @Nullable
    public synchronized AppConfig getAppConfig() {
        // The flag, not a null check, records that the file was read. Whatever fromJson returns,
        // null included, is cached, so the disk is read at most once until setAppConfig runs.
        if (!mAppConfigLoaded) {
            mAppConfig = AppConfig.fromJson(readAppConfigFile());
            mAppConfigLoaded = true;
        }
        return mAppConfig;
    }

    public boolean hasAppConfig() {
        return getAppConfig() != null;
    }

    /**
     * Stores the JSON and tells the listeners when it reads as an app config. Returns false, and
     * keeps the stored config, when it does not.
     */
    public boolean setAppConfig(String json) {
        // JSON is parsed before anything is written, so text that does not read as an app config
        // never reaches the file.
        AppConfig appConfig = AppConfig.fromJson(json);
        if (appConfig == null) {
            return false;
        }
        synchronized (this) {
            try {
                Files.write(appConfigFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // When the write fails, the method returns before the fields change, so
                // getAppConfig keeps returning the previous config.
                return false;
            }
            mAppConfig = appConfig;
            mAppConfigLoaded = true;
        }
        // Listeners run on the calling thread after the lock is released, so a listener that calls
        // getAppConfig does not block on this profile's lock.
        for (AppConfigListener listener : mAppConfigListeners) {
            listener.onAppConfigUpdated();
        }
        return true;
    }

    @Nullable
    private String readAppConfigFile() {
        File file = appConfigFile();
        try {
            // A missing file and a read error both give null, so callers cannot tell the two
            // apart.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private File appConfigFile() {
        return new File(mContext.getFilesDir(), APP_CONFIG_FILE);
    }

    /**
     * The sign-in form that the app config describes, or a plain user name and password form.
     */
    public LoginViewConfiguration getLoginViewConfiguration(LocaleContext localeContext) {
        AppConfig appConfig = getAppConfig();
        // A configuration whose items are null falls back to the basic form, even when the app
        // config is present.
        if (appConfig != null && appConfig.loginViewConfiguration != null && appConfig.loginViewConfiguration.items != null) {
            return appConfig.loginViewConfiguration;
        }
        return LoginViewConfiguration.createBasicLoginConfiguration(localeContext);
    }

    public UiConfiguration getUIConfiguration() {
        AppConfig appConfig = getAppConfig();
        // A missing config, missing colors configuration or null tint all end in
        // DEFAULT_TINT_COLOR.
        Integer tintColor = appConfig != null && appConfig.colorsConfiguration != null ? appConfig.colorsConfiguration.getLibraryTintColor() : null;
        return new UiConfiguration(new ColorConfiguration(tintColor != null ? tintColor : DEFAULT_TINT_COLOR));
    }

    /**
     * One of StringProvider's PRODUCT_TYPE_ values, or 0 when the app config names none.
     */
    public int getProductsType() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null ? appConfig.productsType : 0;
    }

    public float getZoomFactor() {
        AppConfig appConfig = getAppConfig();
        // For example, a config with issueMaxZoomFactor 3.5 gives 3.5, while no config or a null
        // value gives 2.0.
        return appConfig != null && appConfig.issueMaxZoomFactor != null ? appConfig.issueMaxZoomFactor : DEFAULT_ZOOM_FACTOR;
    }

    @Nullable
    public JsonObject getHttpAnalyticsConfiguration() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null ? appConfig.httpAnalyticsConfiguration : null;
    }

    public boolean getPageViewIncludesDuration() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.pageViewIncludesDuration;
    }

    @Nullable
    public List<TabConfiguration> getTabConfigurations() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null ? appConfig.tabs : null;
    }

    // Stores

    public SharedPreferences getIssuesEtagStore() {
        // Each store is its own preferences file, named PREFERENCES_NAME plus a suffix. Its keys
        // never collide with the profile's own keys or those of the other stores.
        return mContext.getSharedPreferences(PREFERENCES_NAME + ".issuesEtag", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPublisherDataStore() {
        return mContext.getSharedPreferences(PREFERENCES_NAME + ".publisherData", Context.MODE_PRIVATE);
    }

    public SharedPreferences getIssuesJsonAlertConfigurationStore() {
        return mContext.getSharedPreferences(PREFERENCES_NAME + ".alertConfiguration", Context.MODE_PRIVATE);
    }

    // Authorization

    /**
     * The value of an Authorization header: the stored basic authorization, or a bearer token.
     */
    @Nullable
    public String getAuthorization() {
        // A token takes precedence over basic authorization. Because each setter below removes the
        // other key, normally only one of them is stored.
        String token = getMaggioToken();
        if (token != null) {
            return "Bearer " + token;
        }
        return mPreferences.getString(KEY_BASIC_AUTHORIZATION, null);
    }

    @Nullable
    public String getMaggioToken() {
        return mPreferences.getString(KEY_TOKEN, null);
    }

    public boolean isAuthenticated() {
        return getAuthorization() != null;
    }

    public void setBasicAuthorization(String encodedAuthorization) {
        // Removing the token in the same edit keeps an older token from shadowing the new basic
        // credentials in getAuthorization.
        mPreferences.edit().remove(KEY_TOKEN).putString(KEY_BASIC_AUTHORIZATION, encodedAuthorization).apply();
    }

    public void setTokenAuthorization(String token) {
        mPreferences.edit().remove(KEY_BASIC_AUTHORIZATION).putString(KEY_TOKEN, token).apply();
    }

    public void clearAuthorization() {
        // Signing out also drops the user name, so getUserName returns null afterwards.
        mPreferences.edit().remove(KEY_BASIC_AUTHORIZATION).remove(KEY_TOKEN).remove(KEY_USER_NAME).apply();
    }

    @Nullable
    public String getUserName() {
        return mPreferences.getString(KEY_USER_NAME, null);
    }

    public void setUserName(String userName) {
        mPreferences.edit().putString(KEY_USER_NAME, userName).apply();
    }

    // Settings

    /**
     * Where downloaded data goes: the user's choice, internal storage unless chosen otherwise.
     */
    @NonNull
    public StorageOption storageLocation() {
        String stored = mPreferences.getString(KEY_STORAGE_LOCATION, null);
        // Anything other than the exact EXTERNAL name, whether null or an unknown string, gives
        // INTERNAL.
        return StorageOption.EXTERNAL.name().equals(stored) ? StorageOption.EXTERNAL : StorageOption.INTERNAL;
    }

    @Nullable
    public String newsOfflineDownloadMode() {
        return mPreferences.getString(KEY_NEWS_OFFLINE_DOWNLOAD_MODE, null);
    }

    @Nullable
    public String getString(@NonNull String key) {
        // Uses the same preferences file as the keys above, so a caller passing one of those key
        // names reads or overwrites that value.
        return mPreferences.getString(key, null);
    }

    public void setString(@NonNull String key, @Nullable String value) {
        // Putting null for a key removes it from SharedPreferences. apply() writes to disk
        // asynchronously, though later reads through this profile already see the new value.
        mPreferences.edit().putString(key, value).apply();
    }
}
