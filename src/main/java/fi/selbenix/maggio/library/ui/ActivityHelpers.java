package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity;

public final class ActivityHelpers
{
    private ActivityHelpers()
    {
    }

    /**
     * Opens the sign-in screen (the author sign-in in preview deployments) with the given data and
     * extras; its result comes back under LoginActivity.REQUEST_SIGN_IN.
     */
    public static void startSignInForResult(Activity activity, @Nullable Uri data, @Nullable Bundle extras)
    {
        final Intent intent = new Intent(activity, LibraryDeployment.isPreview() ? AuthorLoginActivity.class : LoginActivity.class);
        intent.setData(data);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, LoginActivity.REQUEST_SIGN_IN);
    }
}
