package fi.selbenix.maggio.library.login.authentication;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An external sign-in service. Its token is sent to the distribution service in an Authorization
 * header with the service's scheme.
 */
public interface Authenticator
{
    interface ResultListener
    {
        void onSuccess(String token);

        void onError(boolean isCancelled, @Nullable Exception error);
    }

    /** The identifier that the app config and the sign-in form name the service by. */
    @NonNull
    String getIdentifier();

    @NonNull
    String getDisplayName();

    @NonNull
    String getAuthorizationHeaderScheme();

    void startLogin(@NonNull Activity activity, @NonNull ResultListener listener);

    void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
}
