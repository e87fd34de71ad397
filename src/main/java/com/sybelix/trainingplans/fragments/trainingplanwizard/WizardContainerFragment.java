/*
 * Runs a four-page training plan wizard in a ViewPager, and keeps the top progress bar and the
 * bottom buttons in step with the selected page. Next, the circle and check taps, forward swipes
 * and the create-plan button all first ask the current page to validate through
 * checkPageValidation. A failed forward swipe is undone in onPageSelected, using mShouldValidate
 * and mInvalidPage. Selecting page 3 submits the options to the training service for the schedule
 * page. Save then checks the app config, and saveTrainingPlan posts the options and restarts
 * TrainingPlanActivity on success. A PurchaseCompleteEvent received between onStart and onStop
 * also starts the save.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.api.TrainingPlanApiClient;
import com.sybelix.trainingplans.interfaces.PurchaseCompleteEvent;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment to host the ViewPager for the Training Plan sections.
 */
public class WizardContainerFragment extends WizardBaseFragment {
    private static final String TAG = WizardContainerFragment.class.getSimpleName();

    // containing views
    private ViewPager mViewPager;
    /**
     * Three bars join the four step circles; handleTopBarChange fills bar i only when the current
     * page is greater than i.
     */
    private ProgressBar[] mProgressBars = new ProgressBar[3];
    /**
     * Indexed by page 0 to 3; when a circle is tapped, its index is also the page to move to.
     */
    private TextView[] mCircleTextViews = new TextView[4];
    private TextView[] mTitleTextViews  = new TextView[4];
    /**
     * A check mark replaces the number circle of each step before the current one.
     */
    private ImageView[] mCheckViews = new ImageView[4];
    private Button mNextButton;
    private Button mPreviousButton;
    private Button mCreatePlanButton;
    private Button mSaveButton;
    private Drawable mWhiteCircle,
                     mGreyCircle;

    // navigation
    private FragmentStatePagerAdapter mFragmentAdapter;
    private ArrayList<Fragment> mFragments;
    /**
     * Set when a drag starts and cleared by the first forward scroll callback, so each drag
     * validates at most once.
     */
    private boolean mShouldValidate;
    /**
     * Blocks a second save request while one is running; both save callbacks reset it.
     */
    private boolean mIsSaving;
    /**
     * Page whose validation failed during the current drag, or -1. A forward swipe past it is undone.
     */
    private int mInvalidPage = -1;
    /**
     * Points at the schedule page the pager actually uses; the adapter replaces it when the pager
     * restores a different instance.
     */
    private WizardSaveTrainingPlanFragment mScheduleFragment;

    @Override
    protected String validateInput() {
        // Returns null; the container holds no inputs of its own.
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so EventBus delivers purchase events to onEvent only in
        // that window.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_container_fragment, container, false);
        Resources resources = this.getResources();
        // Both backgrounds are loaded once here and reused by handleTopBarChange for the current
        // and later steps.
        mWhiteCircle = resources.getDrawable(R.drawable.circle_white);
        mGreyCircle  = resources.getDrawable(R.drawable.transparant_white_circle);

        mViewPager = (ViewPager) v.findViewById(R.id.training_plan_wizard_viewpager);

        // Besides wiring the pager, this builds mFragments and mScheduleFragment, which the
        // listeners and handleButtonVisibility read later.
        initViewPager(mViewPager);
        mNextButton = (Button) v.findViewById(R.id.training_plan_wizard_next);
        mPreviousButton = (Button) v.findViewById(R.id.training_plan_wizard_previous);
        mCreatePlanButton = (Button) v.findViewById(R.id.training_plan_wizard_continue);
        mSaveButton = (Button) v.findViewById(R.id.training_schedule_dialog_save_button);
        initTopBar(v);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward only when the page now shown accepts its input; the pager clamps a
                // target past the last page.
                if (checkPageValidation()) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                }
            }
        });

        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back needs no validation; on page 0 the pager clamps the target of -1 to
                // 0.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            }
        });

        mCreatePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumping to page 3 fires onPageSelected, which submits the options. The
                // preferences page is validated first.
                if (checkPageValidation()) {
                    mViewPager.setCurrentItem(3, true);
                }
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only save the plan once the app config allows starting a training plan
                final CancelableCallback<GenericModel> callback = new CancelableCallback<GenericModel>() {
                    @Override
                    public void onSuccess(GenericModel genericModel, Response response) {
                        // Only a response with IsOk set goes on to the save; onFailure does
                        // nothing.
                        if (genericModel.IsOk) {
                            saveTrainingPlan();
                        }
                    }

                    @Override
                    public void onFailure(RetrofitError error) {
                    }
                };
                // Passes 1 and the host activity to the config check, which answers through the
                // callback above.
                mAppConfig.canStartTrainingPlan(1, (AppCompatActivity) getActivity(), callback);
            }
        });

        return v;
    }

    /**
     * Posts the shared options to the training service while a cancelable progress dialog is
     * shown, then either leaves the wizard or shows an error.
     */
    private void saveTrainingPlan() {
        // The save button and a successful purchase event both lead here, so this flag stops two
        // requests from overlapping.
        if (mIsSaving) {
            return;
        }
        mIsSaving = true;
        // Cancelling the dialog only dismisses it; nothing here stops the request, whose callbacks
        // still clear mIsSaving.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.saving), getString(R.string.saving), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        TrainingPlanApiClient.getTrainingService().save(mTrainingPlanModel.Options, new CancelableCallback<TrainingPlanModel>(this) {
            @Override
            public void onSuccess(TrainingPlanModel trainingPlanModel, Response response) {
                mIsSaving = false;
                progressDialog.dismiss();
                if (trainingPlanModel.IsOk) {
                    ((TrainingPlanHost)getActivity()).clearBackStack();
                    Intent intent = new Intent(getActivity(), TrainingPlanActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
                else {
                    // When the server refuses the save, its Message is shown in an error dialog
                    // and the wizard stays open.
                    DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error), trainingPlanModel.Message);
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                mIsSaving = false;
                Log.d(TAG, "onFailure: " + error.getMessage());
                progressDialog.dismiss();
                DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error), getString(R.string.dialog_shared_network_error_title));
            }
        });
    }

    /**
     * A successful purchase goes straight to the same save as the save button, without the app
     * config check.
     */
    public void onEvent(PurchaseCompleteEvent event) {
        if (event.isOk) {
            saveTrainingPlan();
        } else {
            DialogHelpers.showFoutMelding(mContext, "Fout", "Er ging iets fout tijdens de aankoop. Er is geen geld afgeschreven, probeer het later nog eens.");
        }
    }

    /**
     * Inits the top circles with the correct icons (transparent, with number inside),
     * and sets the click listeners.
     */
    private void initTopBar(View v) {
        // Each array follows page order, so the index of a circle or check is the page it stands
        // for.
        mProgressBars[0] = (ProgressBar) v.findViewById(R.id.training_plan_wizard_progress1);
        mProgressBars[1] = (ProgressBar) v.findViewById(R.id.training_plan_wizard_progress2);
        mProgressBars[2] = (ProgressBar) v.findViewById(R.id.training_plan_wizard_progress3);
        mCircleTextViews[0] = ((TextView)v.findViewById(R.id.training_plan_circle_value_1));
        mCircleTextViews[1] = ((TextView)v.findViewById(R.id.training_plan_circle_value_2));
        mCircleTextViews[2] = ((TextView)v.findViewById(R.id.training_plan_circle_value_3));
        mCircleTextViews[3] = ((TextView)v.findViewById(R.id.training_plan_circle_value_4));
        mCheckViews[0] = (ImageView) v.findViewById(R.id.training_plan_check_1);
        mCheckViews[1] = (ImageView) v.findViewById(R.id.training_plan_check_2);
        mCheckViews[2] = (ImageView) v.findViewById(R.id.training_plan_check_3);
        mCheckViews[3] = (ImageView) v.findViewById(R.id.training_plan_check_4);
        for (TextView textView : mCircleTextViews) {
            textView.setClickable(true);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view's index in the array is the target page. Only the current
                    // page is validated, so a tap moves at most one page ahead.
                    int position = Arrays.asList(mCircleTextViews).indexOf(v);
                    if (position <= mViewPager.getCurrentItem() + 1 && checkPageValidation()) {
                        mViewPager.setCurrentItem(position);
                    }
                }
            });
        }
        for (ImageView imageView : mCheckViews) {
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check marks show only on earlier steps, so this tap moves backwards, yet the
                    // current page must still pass validation first.
                    int position = Arrays.asList(mCheckViews).indexOf(v);
                    if (checkPageValidation()) {
                        mViewPager.setCurrentItem(position);
                    }
                }
            });
        }
        mTitleTextViews[0] = (TextView)v.findViewById(R.id.wizard_container_title_text1);
        mTitleTextViews[1] = (TextView)v.findViewById(R.id.wizard_container_title_text2);
        mTitleTextViews[2] = (TextView)v.findViewById(R.id.wizard_container_title_text3);
        mTitleTextViews[3] = (TextView)v.findViewById(R.id.wizard_container_title_text4);

        // do some updating to the top bar, start at position 0.
        handleTopBarChange(0);

    }

    /**
     * Makes the fragments, and shows them in a ViewPager.
     *
     * @param viewPager     The viewpager each fragment has to be added to.
     */
    private void initViewPager(final ViewPager viewPager) {
        // The page order is fixed; handleButtonVisibility finds the preferences and schedule pages
        // as size()-2 and size()-1.
        mFragments = new ArrayList<>();

        mFragments.add(new WizardSetGoalFragment());
        mFragments.add(new WizardAboutYouFragment());
        mFragments.add(new WizardPreferencesFragment());
        // Kept in a field so button handling and submitting can reach the schedule page; the
        // adapter may later replace it.
        mScheduleFragment = new WizardSaveTrainingPlanFragment();
        mFragments.add(mScheduleFragment);

        mFragmentAdapter = new WizardFragmentAdapter(getChildFragmentManager(), mFragments);

        // attach adapter
        viewPager.setAdapter(mFragmentAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Every scroll callback hides the soft keyboard, so it does not stay open over the
                // next page.
                hideKeyboard();
                // Only a drag toward the next page reports position equal to the current item with
                // a positive offset. Dragging back reports current-1, so only forward swipes
                // trigger validation, and a failed result undoes the swipe in onPageSelected.
                if (position == mViewPager.getCurrentItem() && positionOffset > 0f && mShouldValidate) {
                    Log.d(TAG, "validating...");
                    // validate only once per drag.
                    mShouldValidate = false;
                    if (!checkPageValidation()) {
                        // Records the page that refused, so onPageSelected can send the pager back
                        // if the swipe settles past it.
                        mInvalidPage = position;
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Example: page 1 fails, the swipe settles on page 2, and 2 > 1 makes the pager
                // animate back to 1. That selects page 1, which is not past mInvalidPage, so the
                // bar and buttons update normally.
                if (mInvalidPage >= 0 && position > mInvalidPage) {
                    mViewPager.setCurrentItem(mInvalidPage, true);
                    return;
                }
                // Arriving on the last page by any route, a swipe included, submits the options
                // and builds the schedule.
                if (position == 3) {
                    showTrainingPlanSchedule();
                }
                handleButtonVisibility(position);
                handleTopBarChange(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch(state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // A new drag re-arms validation and forgets any earlier refused page.
                        mShouldValidate = true;
                        mInvalidPage = -1;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Once the pager settles, the undo is no longer needed, so later
                        // programmatic moves are not blocked.
                        mInvalidPage = -1;
                        break;
                }
            }
        });
    }

    private boolean checkPageValidation() {
        // Validation always targets the page now shown, not the destination. A page that is not
        // both added and resumed counts as invalid, so moving on waits until it is live.
        int currentPage = mViewPager.getCurrentItem();
        // The adapter writes live instances back into mFragments, so this is the fragment the
        // pager shows; the cast below needs every page to extend WizardBaseFragment.
        Fragment fragment = mFragments.get(currentPage);
        if (fragment.isAdded() && fragment.isResumed()) {
            WizardBaseFragment page = (WizardBaseFragment) fragment;
            if (page.inputIsValid()) {
                return true;
            }
        }
        return false;
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() must be non-null here, so this works only while the container's view exists.
        inputManager.hideSoftInputFromWindow(this.getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Example for pageIndex 2: bars 0 and 1 animate to max and bar 2 to 0. Circles 0 and 1 become
     * check marks, title 2 is fully opaque and the rest are at half alpha. Circles 2 and 3 show 3
     * and 4, with circle 3 grey and circle 2 white. pageIndex must stay between 0 and 3, or the
     * arrays are read past their end.
     */
    private void handleTopBarChange(final int pageIndex) {
        int currentStep = pageIndex;
        // set progress bars correctly.
        int max = mProgressBars[0].getMax();
        // all bars before are full.
        for (int i=0; i<currentStep; i++) {
            moveProgressBar(mProgressBars[i], max);
        }
        // all after are empty.
        for (int i = currentStep; i < mProgressBars.length; i++) {
            moveProgressBar(mProgressBars[i], 0);
        }

        // previous steps show a check mark.
        for (int i=0; i<currentStep; i++) {
            mCheckViews[i].setVisibility(View.VISIBLE);
            mCircleTextViews[i].setVisibility(View.GONE);
        }

        // set the alpha of the titles.
        for (int i = 0; i < 4; i++) {
            mTitleTextViews[i].setAlpha(currentStep == i ? 1.0f : 0.5f);
        }

        // set the grey numbers for those after us.
        for (int i=currentStep; i<4; i++) {
            mCircleTextViews[i].setText(Integer.toString(i+1));
            mCircleTextViews[i].setVisibility(View.VISIBLE);
            mCheckViews[i].setVisibility(View.GONE);
            // The current circle is skipped here and painted white below.
            if (i > currentStep) {
                mCircleTextViews[i].setBackgroundDrawable(mGreyCircle);
            }
        }

        // me, make white.
        mCircleTextViews[currentStep].setBackgroundDrawable(mWhiteCircle);


    }

    private void handleButtonVisibility(final int position) {
        // showProgress(true) is called on the schedule page on every page change, whatever the
        // position.
        mScheduleFragment.showProgress(true);
        if (position == 0) {
            mPreviousButton.setVisibility(View.INVISIBLE);
            mPreviousButton.setEnabled(false);
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setEnabled(true);
            mCreatePlanButton.setVisibility(View.INVISIBLE);
            mCreatePlanButton.setEnabled(false);
            mSaveButton.setVisibility(View.GONE);
        }
        else if (position == mFragments.size() - 2) {
            mPreviousButton.setEnabled(true);
            mPreviousButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.INVISIBLE);
            mNextButton.setEnabled(false);
            mCreatePlanButton.setVisibility(View.VISIBLE);
            mCreatePlanButton.setEnabled(true);
            mSaveButton.setVisibility(View.GONE);
        }
        else if (position == mFragments.size() -1) {
            mPreviousButton.setEnabled(true);
            mPreviousButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.INVISIBLE);
            mNextButton.setEnabled(false);
            mCreatePlanButton.setVisibility(View.INVISIBLE);
            mCreatePlanButton.setEnabled(false);
            mSaveButton.setVisibility(View.VISIBLE);
        }
        else {
            mPreviousButton.setEnabled(true);
            mPreviousButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setEnabled(true);
            mCreatePlanButton.setVisibility(View.INVISIBLE);
            mCreatePlanButton.setEnabled(false);
            mSaveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Submits the chosen options and shows the resulting schedule on the last page.
     */
    private void showTrainingPlanSchedule() {
        // Disabled at once, so the create button cannot submit a second time while the page
        // changes; handleButtonVisibility(3) also keeps it disabled.
        mCreatePlanButton.setEnabled(false);
        // The result goes to the schedule page's own callback, which handles the response there.
        TrainingPlanApiClient.getTrainingService().submitTrainingPlan(mTrainingPlanModel.Options, mScheduleFragment.getCallback());
        // When reached from onPageSelected(3), that method runs handleButtonVisibility and
        // handleTopBarChange again after this returns.
        setPage(3);
        handleButtonVisibility(3);
        handleTopBarChange(3);
    }

    public void setPage(int pageIndex) {
        // Ignores calls made before onCreateView has created the pager.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(pageIndex);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Fragment fragment = mFragments.get(mFragments.size() - 1);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "onHiddenChanged");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }


    /**
     * Steps back one page without validation and returns true; on page 0 it returns false, leaving
     * the press unhandled.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            handled = true;
        }
        return handled;
    }


    /**
     * Convenience function, to make progress bars updates animate on api 11 and later.
     *
     * @param seekbar   the progressbar to update
     * @param max       The end state of the progress.
     */
    private void moveProgressBar(ProgressBar seekbar, int max) {
        // If I'm on Gingerbread or lower, this is the fastest way.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            seekbar.setProgress(max);
        // Otherwise, animate. Not the prettiest way.
        else {
            // Create the animation
            ObjectAnimator animation = ObjectAnimator.ofInt(seekbar, "progress", max);
            // Set the estimated duration here
            animation.setDuration(750);
            // I use a decelerate interpolator since it "lands" on the end point faster
            // But you can use whichever interpolator you want
            animation.setInterpolator(new DecelerateInterpolator());
            // Go!
            animation.start();
        }
    }

    /**
     * Serves pages from the shared mFragments list. FragmentStatePagerAdapter may restore saved
     * instances instead of calling getItem, so instantiateItem writes back whichever instance the
     * pager uses.
     */
    private class WizardFragmentAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds the same list object as the outer mFragments, so writes here are seen by
         * checkPageValidation.
         */
        private ArrayList<Fragment> mFragments;

        public WizardFragmentAdapter(FragmentManager fragmentManager,ArrayList<Fragment> fragments) {
            super(fragmentManager);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Keep the shared list in step with the fragments the pager actually shows.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.set(position, fragment);
            if (fragment instanceof WizardSaveTrainingPlanFragment) {
                // Updates the outer mScheduleFragment, so button handling and submitting reach the
                // live schedule page.
                mScheduleFragment = (WizardSaveTrainingPlanFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
