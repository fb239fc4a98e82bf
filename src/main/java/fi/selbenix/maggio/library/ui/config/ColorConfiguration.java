/*
 * Every colour derives from the one tint passed in; getColorAccent returns it unchanged and
 * setButtonStyleNormal paints white text on it. setButtonStyle builds a fresh rounded
 * GradientDrawable for each button, so buttons share no drawable.
 */
package fi.selbenix.maggio.library.ui.config;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;

/**
 * The colours of the app's own screens, from the tint colour of the app config: the action bar
 * and normal buttons take the tint, the status bar a darker shade of it.
 */
public class ColorConfiguration
{
    private static final float BUTTON_CORNER_RADIUS_DP = 4f;
    private static final float SPECIAL_BUTTON_CORNER_RADIUS_DP = 24f;

    @ColorInt
    private final int mTintColor;

    public ColorConfiguration(@ColorInt int tintColor)
    {
        mTintColor = tintColor;
    }

    public void setActionBarStyle(ActionBar actionBar)
    {
        actionBar.setBackgroundDrawable(new ColorDrawable(mTintColor));
    }

    @ColorInt
    public int getColorPrimaryDark()
    {
        final float[] hsv = new float[3];
        Color.colorToHSV(mTintColor, hsv);
        // Scaling the HSV value by 0.8 darkens while keeping hue and saturation: a value of 1.0
        // becomes 0.8, and black stays black.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    @ColorInt
    public int getColorAccent()
    {
        return mTintColor;
    }

    public void setButtonStyleNormal(Button button, UiConfiguration.ButtonStyle buttonStyle)
    {
        setButtonStyle(button, buttonStyle, Color.WHITE, mTintColor);
    }

    public void setButtonStyle(Button button, UiConfiguration.ButtonStyle buttonStyle, @ColorInt int textColor, @ColorInt int backgroundColor)
    {
        final GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        final float radius = buttonStyle == UiConfiguration.ButtonStyle.SPECIAL ? SPECIAL_BUTTON_CORNER_RADIUS_DP : BUTTON_CORNER_RADIUS_DP;
        // Radii are in dp and scaled by screen density: at density 2, special buttons get 48 px
        // and others 8 px.
        background.setCornerRadius(radius * button.getResources().getDisplayMetrics().density);
        button.setBackground(background);
        button.setTextColor(textColor);
    }
}
