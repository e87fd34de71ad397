/*
 * Hosts the selection pages in a ViewPager with a title indicator, building three route pages or
 * two plan pages depending on the flag passed to newInstance. Every page gets this fragment as its
 * listener; ListItemSelected stores the tapped row and reveals the action buttons, which paging
 * hides again. "More info" opens the stored row's url in a BrowserFragment, while "select" fetches
 * the Inschrijving for the row's id and type through the account service behind a non-cancelable
 * progress dialog. On success the result goes into the application's run data, the hosting
 * activity's setup listener is told and subscribers are notified; on failure a no-internet dialog
 * is shown.
 */
package nl.jalnedex.mmt.fragments.activity.select;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.ActivityActivity;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.interfaces.ActivitySelectFragmentListener;
import nl.jalnedex.mmt.interfaces.ActivitySetupListener;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivitySelectBasePagerFragment extends BaseFragment implements ActivitySelectFragmentListener {

    public static final String FRAGMENT_SELECT_PLANS_OR_ROUTES = "plans_or_routes";
    protected ActivitySetupListener mActivitySetupListener;
    private MmtApplication mApp;

    /**
     * Page positions in routes mode; they overlap with the plan positions below, so mIsRoutes
     * decides which set applies.
     */
    public static final int POSITION_CREATED_ROUTES = 0;
    public static final int POSITION_CHALLENGE_SELF = 1;
    public static final int POSITION_CHALLENGE_FRIEND = 2;

    public static final int POSITION_SOON = 0;
    public static final int POSITION_SPLIT_WORKOUTS = 1;
    protected TitlePageIndicator mTitleIndicator;

    protected ViewPager mViewPager;
    protected ArrayList<Fragment> mFragments;
    private boolean mIsRoutes;
    private FrameLayout mPnlActionButtons;

    /**
     * Row most recently selected on any page; while it is null both action buttons do nothing.
     */
    private ActivitySelectBaseFragmentBase.ViewHolder mCurrentInschrijvingSummary;

    /**
     * The mode travels in the arguments Bundle, so a fragment the framework re-creates keeps it.
     */
    public static ActivitySelectBasePagerFragment newInstance(boolean isRoutes) {

        ActivitySelectBasePagerFragment f = new ActivitySelectBasePagerFragment();

        Bundle args = new Bundle();
        args.putBoolean(FRAGMENT_SELECT_PLANS_OR_ROUTES, isRoutes);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Only ActivityActivity is cast to ActivitySetupListener; under any other host the field
        // stays null and RoutePrepared does nothing.
        if (activity instanceof ActivityActivity) {

            mActivitySetupListener = (ActivitySetupListener) activity;
        }

        mApp = ((MmtApplication) activity.getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_select_shared_pager_fragment, container, false);

        Bundle args = getArguments();
        if (args != null) {

            // Without arguments mIsRoutes stays false and the plan pages are built.
            mIsRoutes = args.getBoolean(FRAGMENT_SELECT_PLANS_OR_ROUTES);
        }

        mActionBarFragmentListener.setTitle(getString(R.string.activity_plan_plans));

        mViewPager = (ViewPager) v.findViewById(R.id.activity_route_pager_viewpager);
        mViewPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        // Any movement of the pager hides the action buttons, so they only show
                        // after a fresh selection.
                        mPnlActionButtons.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

        // A limit of 5 is above the largest page count of 3, so every page stays alive while
        // paging and keeps its loaded data.
        mViewPager.setOffscreenPageLimit(5);
        mTitleIndicator = (TitlePageIndicator) v.findViewById(R.id.activity_route_pager_viewpager_indicator);
        mFragments = new ArrayList<>();

        // New page instances are made each time the view is created; setListener on each routes
        // its row taps to ListItemSelected here.
        if (mIsRoutes) {

            AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_select_route));

            ActivitySelectRouteCreatedFragment mRouteCreatedFragment = new ActivitySelectRouteCreatedFragment();
            mRouteCreatedFragment.setListener(this);
            ActivitySelectRouteChallengeSelf mRouteOwnFragment = new ActivitySelectRouteChallengeSelf();
            mRouteOwnFragment.setListener(this);
            ActivitySelectRouteChallengeFriend mRouteFriendFragment = new ActivitySelectRouteChallengeFriend();
            mRouteFriendFragment.setListener(this);

            // The order added here must match the position constants that getPageTitle switches
            // on.
            mFragments.add(mRouteCreatedFragment);
            mFragments.add(mRouteOwnFragment);
            mFragments.add(mRouteFriendFragment);

        } else {

            ActivitySelectPlanSoonFragment mPlanSoonFragment = new ActivitySelectPlanSoonFragment();
            mPlanSoonFragment.setListener(this);
            ActivitySelectPlanSplitWorkoutFragment mPlanSplitWorkoutFragment = new ActivitySelectPlanSplitWorkoutFragment();
            mPlanSplitWorkoutFragment.setListener(this);

            mFragments.add(mPlanSoonFragment);
            mFragments.add(mPlanSplitWorkoutFragment);
        }

        // getItem hands out the prebuilt instances from mFragments instead of creating new ones.
        mViewPager.setAdapter(
                new FragmentStatePagerAdapter(getChildFragmentManager()) {
                    @Override
                    public Fragment getItem(int position) {

                        return mFragments.get(position);
                    }

                    @Override
                    public int getCount() {

                        return mFragments.size();
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {

                        // A position without a case yields an empty title.
                        String title = "";

                        if (!mIsRoutes) {

                            switch (position) {

                                case POSITION_SOON:
                                    title = getString(R.string.activity_plan_my_training_plan);
                                    break;
                                case POSITION_SPLIT_WORKOUTS:
                                    title = getString(R.string.activity_plan_my_workouts);
                                    break;
                            }
                        } else {

                            switch (position) {

                                case POSITION_CREATED_ROUTES:
                                    title = getString(R.string.activity_route_created);
                                    break;
                                case POSITION_CHALLENGE_SELF:
                                    title = getString(R.string.activity_route_previous);
                                    break;
                                case POSITION_CHALLENGE_FRIEND:
                                    title = getString(R.string.activity_route_friends);
                                    break;
                            }
                        }

                        return title;
                    }
                });

        mTitleIndicator.setViewPager(mViewPager);
        // Besides scrolling, selecting a page, for example by tapping its title, also hides the
        // action buttons.
        mTitleIndicator.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {


                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        mPnlActionButtons.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageSelected(int position) {

                        mPnlActionButtons.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

        mTitleIndicator.setBackgroundColor(getResources().getColor(R.color.brand_action_bar_background));
        mTitleIndicator.setFooterColor(getResources().getColor(R.color.brand_contrast_main));
        mTitleIndicator.setTextColor(getResources().getColor(R.color.primary_text_default_material_light));

        Button btnMoreInfo = (Button)v.findViewById(R.id.btn_more_info);
        btnMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showTeaserMode();
            }
        });

        Button btnSelectItem = (Button)v.findViewById(R.id.btn_select_item);
        btnSelectItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The select button only loads once a row has been selected.
                if(mCurrentInschrijvingSummary != null) {

                    loadInschrijving(mCurrentInschrijvingSummary.id, mCurrentInschrijvingSummary.type);
                }
            }
        });

        mPnlActionButtons = (FrameLayout)v.findViewById(R.id.select_action_buttons);

        return v;
    }

    @Override
    public void onDetach() {

        super.onDetach();

        mContext = null;
        mApp = null;
    }


    /**
     * Dialog of the latest load request; both callback branches dismiss it.
     */
    private ProgressDialog pd;
    /**
     * One callback instance serves every request made by loadInschrijving.
     */
    private CancelableCallback<Inschrijving> mCallback = new CancelableCallback<Inschrijving>() {
        @Override
        public void onSuccess(Inschrijving inschrijving, Response response) {

            if (pd != null)
                MmtDialogHelpers.tryDismissDialog(pd);

            // onDetach clears mApp, so a response arriving after detach is dropped instead of
            // touching the run data.
            if (mApp == null)
                return;

            handleInschrijving(inschrijving);
        }

        @Override
        public void onFailure(RetrofitError error) {

            if (pd != null)
                MmtDialogHelpers.tryDismissDialog(pd);

            // mContext is also cleared in onDetach; without a context no dialog can be shown.
            if (mContext != null)
                MmtDialogHelpers.showGeenInternet(mContext);
        }
    };

    /**
     * Shows a non-cancelable progress dialog, then requests the Inschrijving with id in the slot
     * matching idType. The slots are generic, training, parcours, group training and tijd. id
     * must be a decimal integer, otherwise parseInt throws NumberFormatException.
     */
    public void loadInschrijving(String id, String idType) {

        // Uses mContext, so this must run while the fragment is attached.
        pd = new ProgressDialog(mContext);
        pd.setTitle(mContext.getString(R.string.event_timing_leaderboard_loading));
        pd.setMessage(mContext.getString(R.string.activity_plan_base_loading_message));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

        // Each check is a separate if; types are compared with equals except parcours, which
        // matches any type ending in "parcoursId".
        if (idType.equals(ActivitySelectBaseFragmentBase.TYPE_GENERIC)) {

            RetrofitApiClient.getInstance();
            // GetInschrijving takes four nullable slots (generic, training, parcours, tijd) and
            // exactly one is filled per call. Example: type "trainingId" with id "42" becomes
            // GetInschrijving(null, 42, null, null).
            RetrofitApiClient.getAccountService().GetInschrijving(
                    Integer.parseInt(id),
                    null,
                    null,
                    null,
                    mCallback);
        }

        if (idType.equals(ActivitySelectBaseFragmentBase.TYPE_TRAINING)) {

            RetrofitApiClient.getAccountService().GetInschrijving(
                    null,
                    Integer.parseInt(id),
                    null,
                    null,
                    mCallback);
        }

        if (idType.endsWith(ActivitySelectBaseFragmentBase.TYPE_PARCOURS)) {

            RetrofitApiClient.getAccountService().GetInschrijving(
                    null,
                    null,
                    Integer.parseInt(id),
                    null,
                    mCallback);
        }

        if (idType.equals(ActivitySelectBaseFragmentBase.TYPE_LOOPGROEP)) {

            // Group training enrolments use their own call, which takes only the id.
            RetrofitApiClient.getAccountService().GetGroepsTrainingInschrijving(
                    Integer.parseInt(id),
                    mCallback);
        }

        if (idType.equals(ActivitySelectBaseFragmentBase.TYPE_TIJD)) {

            RetrofitApiClient.getAccountService().GetInschrijving(
                    null,
                    null,
                    null,
                    Integer.parseInt(id),
                    mCallback);
        }
    }

    public void handleInschrijving(Inschrijving inschrijving) {

        // Run data is reset before the new Inschrijving is stored; a null Inschrijving is stored
        // as well.
        mApp.getRunData().reset();
        mApp.getRunData().setInschrijving(inschrijving);

        if (inschrijving != null && inschrijving.HasHiddenOefeningen) {

        }
        else if (inschrijving == null || !inschrijving.HasHiddenStreven) {

        }
        else {

        }

        // The hosting activity is told first, then subscribers are asked to prepare the training
        // and afterwards to refresh the display.
        RoutePrepared();
        ActivitySubscriptionManager.getInstance().notifyPrepareTraining();
        ActivitySubscriptionManager.getInstance().notifyUpdateDisplay();
    }

    public void showTeaserMode(){

        if(mCurrentInschrijvingSummary != null) {

            // Opens the selected row's url in a BrowserFragment over the activity's whole content
            // area, titled with the row's title.
            mFragmentListener.replaceFragment(
                    android.R.id.content,
                    BrowserFragment.newInstance(mCurrentInschrijvingSummary.title, mCurrentInschrijvingSummary.url, false),
                    true);
        }
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public String getActionBarTitle() {

        // Title follows the mode chosen in newInstance.
        return mIsRoutes ? getString(R.string.activity_routes_routes) : getString(R.string.training_plans);
    }

    @Override
    public int getActionBarConfig() {

        return 0;
    }

    /**
     * Passes this fragment to the host's InschrijvingSet, only when the host is ActivityActivity.
     */
    public void RoutePrepared() {

        if (mActivitySetupListener != null) {

            mActivitySetupListener.InschrijvingSet(this);
        }
    }

    @Override
    public void ListItemSelected(ActivitySelectBaseFragmentBase.ViewHolder currentInschrijvingSummary) {

        // Each new selection replaces the previous one, whichever page it came from.
        mCurrentInschrijvingSummary = currentInschrijvingSummary;

        mPnlActionButtons.setVisibility(View.VISIBLE);
    }
}
