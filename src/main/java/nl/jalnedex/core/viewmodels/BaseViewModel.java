/*
 * Base for view models that hold a context and the application while attached to an activity:
 * attach sets both, detach clears both, and isAttached judges attachment by the context alone.
 */
package nl.jalnedex.core.viewmodels;

import android.app.Activity;
import android.content.Context;

import nl.jalnedex.core.BaseApplication;

public abstract class BaseViewModel
{
    protected Context mContext;
    protected BaseApplication mApp;

    public BaseViewModel()
    {
        this(null);
    }

    public BaseViewModel(Context context)
    {
        mContext = context;
    }

    public void attach(Activity context)
    {
        mContext = context;
        mApp = (BaseApplication) context.getApplication();
    }

    public void detach()
    {
        mContext = null;
        mApp = null;
    }

    public boolean isAttached()
    {
        return mContext != null;
    }

    public String getString(int resId)
    {
        // Returns null while detached rather than reading from a missing context, so callers such
        // as dialog builders receive null text.
        if (!isAttached()) return null;
        return mContext.getString(resId);
    }
}
