package fi.selbenix.maggio.library.ui.config;

import androidx.annotation.NonNull;

/**
 * How the app's own screens look: their colours and the shape of their buttons.
 */
public class UiConfiguration
{
    public enum ButtonStyle
    {
        NORMAL,
        SPECIAL
    }

    private final ColorConfiguration mColorConfiguration;

    public UiConfiguration(@NonNull ColorConfiguration colorConfiguration)
    {
        mColorConfiguration = colorConfiguration;
    }

    public ColorConfiguration getColorsConfiguration()
    {
        return mColorConfiguration;
    }

    /**
     * Special buttons (those that stand out from the rest) are rounded into a pill.
     */
    public ButtonStyle getButtonStyle(boolean special)
    {
        return special ? ButtonStyle.SPECIAL : ButtonStyle.NORMAL;
    }
}
