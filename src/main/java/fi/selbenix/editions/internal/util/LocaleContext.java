package fi.selbenix.editions.internal.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

/**
 * Gives the app's strings in the locale of the context it holds.
 */
public class LocaleContext
{
    private final Context mContext;

    public LocaleContext(@NonNull Context context)
    {
        mContext = context;
    }

    public String getString(@StringRes int resId)
    {
        return mContext.getString(resId);
    }

    public String getString(@StringRes int resId, Object... formatArgs)
    {
        return mContext.getString(resId, formatArgs);
    }
}
