package fi.selbenix.maggio.library.preview.util;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.talentum.talouselama.R;

import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.io.DistributionServiceHelperKt;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.standalone.BuildConfig;

/**
 * Switches the preview to another of the author's accounts.
 */
public class AuthorUtils
{
    public interface Callback
    {
        void onResult(boolean success);
    }

    private final UserProfile mUserProfile;

    public AuthorUtils(UserProfile userProfile)
    {
        mUserProfile = userProfile;
    }

    /**
     * Downloads the preview app config of the account's server with the author's authorization and
     * makes it the profile's app config. The callback runs on the main thread.
     */
    public void switchSelectedAccount(@NonNull Activity activity, @NonNull Account account, @NonNull Callback callback)
    {
        final AppdataNetworking networking = AppdataNetworkingHolder.INSTANCE.getAppdataNetworking();
        final String path = DistributionServiceHelperKt.previewAppConfigPath(account.server, String.valueOf(BuildConfig.VERSION_CODE),
            activity.getString(fi.selbenix.common.R.string.richiecommon_device_type));
        final URLDownload download = DistributionServiceHelperKt.configureUrlDownload(activity.getString(R.string.m_app_config_endpoint), path,
            networking, null, mUserProfile.getAuthorization());
        download.setListener((urlDownload, success, error) -> callback.onResult(
            success && urlDownload.getHttpStatusCode() == 200 && mUserProfile.setAppConfig(urlDownload.getResponseAsUTF8String())));
        networking.queueDownload(download);
    }
}
