package fi.selbenix.maggio.library.login.network;

import androidx.annotation.Nullable;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * The outcome of a sign-in request, with the service's answer when it failed.
 */
public class AuthenticationResult
{
    public enum ResultType
    {
        SUCCESS,
        UNAUTHORIZED,
        ERROR
    }

    public final ResultType resultType;
    @Nullable
    public final String errorJson;
    public final URLDownload download;

    public AuthenticationResult(ResultType resultType, @Nullable String errorJson, URLDownload download)
    {
        this.resultType = resultType;
        this.errorJson = errorJson;
        this.download = download;
    }
}
