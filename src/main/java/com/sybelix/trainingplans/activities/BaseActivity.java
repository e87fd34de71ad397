package com.sybelix.trainingplans.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.sybelix.trainingplans.interfaces.ActionBarFragmentListener;

import nl.sybelix.common.interfaces.FragmentListener;

/**
 * Base for the training plan activities: sets the action bar for the fragments and replaces
 * fragments for them, tagged by class name.
 */
public class BaseActivity extends AppCompatActivity implements ActionBarFragmentListener, FragmentListener {

    private boolean mActionbarBackButtonEnabled;

    @Override
    public void replaceFragment(int containerViewId, Fragment fragment) {
        this.replaceFragment(containerViewId, fragment, true);
    }

    @Override
    public void replaceFragment(int containerViewId, Fragment fragment, boolean addToBackstack) {
        this.replaceFragment(containerViewId, fragment, 0, 0, 0, 0, addToBackstack);
    }

    /**
     * Custom animations apply only when both enter and exit are non-zero.
     */
    @Override
    public void replaceFragment(int containerViewId, Fragment fragment, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean addToBackStack) {
        if (fragment != null) {
            String tag = fragment.getClass().getName();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (addToBackStack)
                transaction.addToBackStack(tag);

            if (!(enterAnim == 0 || exitAnim == 0))
                transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);

            transaction.replace(containerViewId, fragment, tag);
            // commit even if the activity state has already been saved
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void removeFragment(Fragment fragment, int animId) {
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // animId serves as the exit and pop-enter animation.
            if (animId != 0)
                transaction.setCustomAnimations(0, animId, animId, 0);

            transaction.remove(fragment).commit();
        }
    }

    @Override
    public void setTitle(String title) {
        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null)
            actionBar.setTitle(title);
    }

    /**
     * 1 shows the bar with a back arrow. Other values change nothing.
     */
    @Override
    public void setActionBarConfig(int config) {
        ActionBar ab = this.getSupportActionBar();

        if (ab != null && config == 1) {
            ab.show();
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            mActionbarBackButtonEnabled = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back arrow acts like the back key.
        if (mActionbarBackButtonEnabled && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
