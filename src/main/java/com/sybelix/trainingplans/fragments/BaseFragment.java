/*
 * Base for the app's screens that links each fragment to its host activity and application.
 * onAttach stores the context, uses the BaseActivity as both the action-bar listener and the
 * fragment-navigation listener, and casts the Application to the config provider. onResume then
 * pushes the subclass's title and action-bar config to that listener. Subclasses use mAppConfig
 * and mFragmentListener directly, so these are only set after attach.
 */
package com.sybelix.trainingplans.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.sybelix.trainingplans.activities.BaseActivity;
import com.sybelix.trainingplans.interfaces.ActionBarFragmentListener;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import nl.sybelix.common.interfaces.FragmentListener;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = BaseFragment.class.getName();

    protected Context mContext;

    protected ActionBarFragmentListener mActionBarFragmentListener;

    protected FragmentListener mFragmentListener;

    protected TrainingPlanConfigProvider mAppConfig;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // The cast throws if the host is not a BaseActivity, and the next cast throws if the
        // Application does not implement TrainingPlanConfigProvider. When getActivity is null, all
        // three fields stay null.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            mActionBarFragmentListener = activity;
            mFragmentListener = activity;
            mAppConfig = (TrainingPlanConfigProvider) activity.getApplication();
        }
    }

    /**
     * Get the Action Bar Config
     *
     * @return the Actionbar Config
     */
    public abstract int getActionBarConfig();


    /**
     * Get the Action Bar Title
     *
     * @return the title for the Action Bar
     */
    public abstract String getActionBarTitle();

    @Override
    public void onResume() {
        super.onResume();
        // Both values are applied again on every resume, so a fragment that comes back from the
        // back stack restores its own title and config.
        if (mActionBarFragmentListener != null) {
            mActionBarFragmentListener.setTitle(getActionBarTitle());
            mActionBarFragmentListener.setActionBarConfig(getActionBarConfig());
        } else {
            Log.e(TAG, "BaseFragment should be used with Activity that implements ActionBarFragmentListener");
        }
    }
}
