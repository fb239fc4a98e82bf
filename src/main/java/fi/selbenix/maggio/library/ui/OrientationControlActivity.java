package fi.selbenix.maggio.library.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import fi.selbenix.common.utils.ActivityForcedPortraitControl;

/**
 * A screen that phones keep in portrait, unless a part of it (such as a photo gallery) asks for
 * every orientation for a while.
 */
public class OrientationControlActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setDefaultOrientationSupport();
    }

    public void enableFullOrientationSupport()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    public void setDefaultOrientationSupport()
    {
        ActivityForcedPortraitControl.INSTANCE.onCreate(this);
    }
}
