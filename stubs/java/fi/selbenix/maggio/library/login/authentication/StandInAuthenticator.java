package fi.selbenix.maggio.library.login.authentication;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * STAND-IN for an external sign-in service (its SDK and app are not rebuilt): it has the
 * identifier and name that the app config gives it, and its sign-in ends with an error saying the
 * service is not available here.
 */
public class StandInAuthenticator implements Authenticator
{
    private final String mIdentifier;
    private final String mDisplayName;

    public StandInAuthenticator(@NonNull String identifier, @NonNull String displayName)
    {
        mIdentifier = identifier;
        mDisplayName = displayName;
    }

    @NonNull
    @Override
    public String getIdentifier()
    {
        return mIdentifier;
    }

    @NonNull
    @Override
    public String getDisplayName()
    {
        return mDisplayName;
    }

    @NonNull
    @Override
    public String getAuthorizationHeaderScheme()
    {
        return "Bearer";
    }

    @Override
    public void startLogin(@NonNull Activity activity, @NonNull ResultListener listener)
    {
        listener.onError(false, new UnsupportedOperationException(mDisplayName + " sign-in is not available"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
    }
}
