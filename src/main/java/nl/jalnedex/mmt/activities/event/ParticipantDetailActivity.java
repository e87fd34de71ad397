/*
 * Shows one race participant's detail screen, which switches between live timing cards during a
 * race and result cards after it. The Registration arrives as a sticky EventBus event, and a
 * ParticipantResult, when one is posted, selects the results state in onResume. Live positions
 * come from forceUpdate's one-off request and from GetPositionResponse events, and both feed
 * displayLiveTrackingCards. That method chooses cards from the participant's CurrentState and
 * needs the race fetched by getRaces. Cards are views kept in fields and placed into FrameLayout
 * slots inside mContent, and the follow, notification and share buttons post FollowRequestEvents
 * or open dialogs.
 */
package nl.jalnedex.mmt.activities.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import java.util.HashSet;

import nl.jalnedex.core.api.models.EventRacesModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.api.EventLiveService;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingMapFragment;
import nl.jalnedex.mmt.interfaces.events.live.FollowRequestEvent;
import nl.jalnedex.mmt.notifications.NotificationSettingHelper;
import nl.jalnedex.mmt.ui.cards.timing.CountdownCard;
import nl.jalnedex.mmt.ui.cards.timing.FinishTimeCard;
import nl.jalnedex.mmt.ui.cards.timing.ResultsCard;
import nl.jalnedex.mmt.ui.cards.timing.SplitsCard;
import nl.jalnedex.mmt.ui.cards.timing.StatsCard;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.livenew.FollowRequest;
import nl.sybelix.common.api.models.Event.livenew.GetPositionResponse;
import nl.sybelix.common.api.models.Event.livenew.LiveRacePosition;
import nl.sybelix.common.api.models.Event.livenew.ParticipantSummary;
import nl.sybelix.common.api.models.Event.results.GetPersonalResultsResponse;
import nl.sybelix.common.api.models.Event.results.ParticipantResult;
import nl.sybelix.common.fragments.SocialShareDialogFragment;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.ScreenUtil;
import nl.sybelix.common.util.StringUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ParticipantDetailActivity extends BaseActivity
{
    /**
     * mCurrentDisplayState holds one of these two values. Live timing accepts position updates,
     * while results ignores them and shows the stored or fetched ParticipantResult.
     */
    private static final int DISPLAYSTATE_LIVETIMING = 1;
    private static final int DISPLAYSTATE_RESULTS = 2;
    private TextView mTextInitials;
    private TextView mTextName;
    private TextView mTextDescription;
    private ImageView mBannerView;
    private LinearLayout mFollowingStateButton;
    private Button mViewOnMapButton;
    /**
     * Set from a sticky event in onResume or from the results API, and only read in the results
     * state. While it is null, setResultsCards fetches it instead of building cards.
     */
    private ParticipantResult mParticipantResult;
    private Registration mRegistration;
    private LinearLayout mContent;
    private ResultsCard mResultsCard;
    private StatsCard mStatsCard;
    private SplitsCard mSplitsCard;
    private CountdownCard mCountdownCard;
    private FinishTimeCard mFinishCard;
    private LiveTrackingMapFragment mMapFragment;
    /**
     * Last known live position. It is read when the map finishes loading, to centre the camera,
     * and when a SplitsCard is first built.
     */
    private LiveRacePosition mLiveRacePosition;
    private int mCurrentDisplayState;
    /**
     * Race matching mRegistration.RaceId, filled in asynchronously by getRaces. Until it is set,
     * displayLiveTrackingCards shows nothing.
     */
    private EventRacesModel.EventRaceSummary mCurrentRace;
    private ProgressBar progressBar;
    /**
     * Set once a results request fails or returns nothing. It stops a finished state from
     * switching to results again, which would repeat the request.
     */
    private boolean mApiHasFailedResults = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.participant_activity);
        // The registration is read here, before the views are set up, so the progress bar tint and
        // toolbar title can use it. onResume may replace it later.
        mRegistration = EventBus.getDefault().getStickyEvent(Registration.class);

        mTextInitials = (TextView) findViewById(R.id.live_tracking_detail_initials_circle);
        mTextName = (TextView) findViewById(R.id.live_tracking_detail_name);
        mTextDescription = (TextView) findViewById(R.id.live_tracking_detail_description);
        mFollowingStateButton = (LinearLayout) findViewById(R.id.live_tracking_detail_follow_button);
        mViewOnMapButton = (Button) findViewById(R.id.participant_activity_button_show_on_map);
        mBannerView = (ImageView) findViewById(R.id.participant_activity_footer_banner_view);


        mViewOnMapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new map fragment is created on each click and replaces the main content.
                // Marker updates in displayLiveTrackingCards reach whichever instance is stored
                // last.
                mMapFragment = new LiveTrackingMapFragment();

                mMapFragment.setMapStatusListener(new LiveTrackingMapFragment.MapStatusListener()
                {
                    @Override
                    public void onMapInitialized()
                    {
                        // The map may finish loading before any position is known. In that case
                        // the camera stays where the fragment puts it by default.
                        if (mLiveRacePosition != null && mLiveRacePosition.EstimatedPosition != null)
                        {
                            mMapFragment.moveCameraTo(new LatLng(mLiveRacePosition.EstimatedPosition.Latitude, mLiveRacePosition.EstimatedPosition.Longitude));
                        }
                    }
                });

                replaceFragment(R.id.participant_activity_main_content, mMapFragment);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.participant_activity_loading_progress);
        if (progressBar != null && mRegistration != null)
        {
            Drawable progressBarColor = progressBar.getIndeterminateDrawable();
            // MULTIPLY blends the registration's style colour into the existing spinner drawable.
            // This tints it rather than replacing its pixels.
            progressBarColor.setColorFilter(mRegistration.getStyleColor(), PorterDuff.Mode.MULTIPLY);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        if (mRegistration != null)
        {
            if (actionBar != null)
            {
                actionBar.setTitle(mRegistration.DisplayName);
            }

            if (collapsingToolbar != null)
            {
                collapsingToolbar.setTitle(mRegistration.DisplayName);
            }
        }

        // Hides the expanded title text.

        if (collapsingToolbar != null)
        {
            collapsingToolbar.setExpandedTitleTextAppearance(R.style.InvisibleHeaderText);
        }


        mContent = (LinearLayout) findViewById(R.id.content_layout);
        // Both calls depend on mRegistration and on the mContent and button fields assigned above,
        // so they must stay after those lookups.
        loadFollowingBackdrop();
        setupBannerView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The result event is removed rather than only read, so a later resume without a new
        // result falls back to live timing. The registration stays sticky.
        ParticipantResult result = EventBus.getDefault().removeStickyEvent(ParticipantResult.class);
        Registration registration = EventBus.getDefault().getStickyEvent(Registration.class);

        if (result != null)
        {
            mParticipantResult = result;
            // A posted result brings its own Registration, which overrides the one read in
            // onCreate.
            mRegistration = result.Registration;
            mCurrentDisplayState = DISPLAYSTATE_RESULTS;
        }
        else
        {
            if (registration != null)
            {
                mRegistration = registration;
            }

            mCurrentDisplayState = DISPLAYSTATE_LIVETIMING;
        }


        // getRaces returns at once and fills mCurrentRace later. An earlier forceUpdate therefore
        // returns early inside displayLiveTrackingCards, and the race callback calls forceUpdate
        // again once the race is known.
        getRaces();
        setRegistrationUi();

        // Are we in the Live tracking state or the results state?
        if (mCurrentDisplayState == DISPLAYSTATE_LIVETIMING)
        {
            // Resumes position updates from the tracking manager. setResultsCards pauses it again,
            // as does onPause.
            mApp.getLiveTrackingManager().onResume();
            forceUpdate();
        }
        else
        {
            setResultsCards();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save instance.
        if (mRegistration != null)
        {
            // Re-posting the registration as sticky lets the next onCreate or onResume of this
            // screen find the same participant.
            EventBus.getDefault().postSticky(mRegistration);
        }

        mApp.getLiveTrackingManager().onPause();
    }

    /**
     * Sets up the follow button, the backdrop image, the notification toggle and the share button.
     * It is run again after each FollowRequestEvent, so the follow state and its listener are
     * recomputed from the tracking manager.
     */
    private void loadFollowingBackdrop()
    {
        // Following button
        boolean following = false;

        if (mRegistration != null)
        {
            if (mApp.getLiveTrackingManager().isBeingTracked(mRegistration.ExternalId))
            {
                following = true;
            }
        }

        ImageView checkMarkImage = (ImageView) mFollowingStateButton.findViewById(R.id.live_tracking_detail_follow_button_check_image);
        TextView textView = (TextView) mFollowingStateButton.findViewById(R.id.live_tracking_detail_follow_button_text);

        checkMarkImage.setVisibility(following ? View.VISIBLE : View.GONE);

        textView.setText(following ? getString(R.string.event_timing_live_tracking_following) : getString(R.string.event_timing_live_tracking_follow));

        // Backdrop image
        ImageView imageView = (ImageView) findViewById(R.id.backdrop);
        PicassoWrapper.with(this).load(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.TopPhotoUrl).fit().centerCrop().into(imageView);

        // The listener uses the follow state at the time it was bound. After a follow or unfollow,
        // onEvent(FollowRequestEvent) calls this method again to rebind it.
        final boolean finalFollowing = following;
        mFollowingStateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (finalFollowing)
                {
                    // Unfollowing also turns off push notifications, both in the request and in
                    // the saved local setting, and resets the bell icon to match.
                    FollowRequest request = new FollowRequest();
                    request.SharePushNotification = false;
                    NotificationSettingHelper.saveNotificationState(ParticipantDetailActivity.this, mRegistration.ExternalId, false);
                    EventBus.getDefault().post(new FollowRequestEvent(ParticipantDetailActivity.this, false, mRegistration, request));

                    ((ImageView) findViewById(R.id.participant_activity_button_notification_image)).setImageResource(R.drawable.ic_notifications_none_white_24px);
                }
                else
                {
                    EventBus.getDefault().post(new FollowRequestEvent(ParticipantDetailActivity.this, true, mRegistration, new FollowRequest()));
                }
            }
        });

        LinearLayout notifyMeButton = (LinearLayout) findViewById(R.id.participant_activity_button_notification);

        // This value sets only the starting icon. The click handler reads the setting again, so
        // repeated taps toggle from the saved state.
        final boolean currentlyEnabled = mRegistration != null && NotificationSettingHelper.notifcationsEnabled(this, mRegistration.ExternalId);
        ((ImageView) findViewById(R.id.participant_activity_button_notification_image)).setImageResource(currentlyEnabled ? R.drawable.ic_notifications_white_24px : R.drawable.ic_notifications_none_white_24px);

        notifyMeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mRegistration != null)
                {
                    boolean currentlyEnabled = NotificationSettingHelper.notifcationsEnabled(ParticipantDetailActivity.this, mRegistration.ExternalId);

                    FollowRequest request = new FollowRequest();
                    // The request carries the opposite of the saved setting, and the same flipped
                    // value is then saved locally. For example, a saved false sends true, stores
                    // true and shows the toast.
                    request.SharePushNotification = !currentlyEnabled;
                    EventBus.getDefault().post(new FollowRequestEvent(ParticipantDetailActivity.this, true, mRegistration, request));
                    NotificationSettingHelper.saveNotificationState(ParticipantDetailActivity.this, mRegistration.ExternalId, !currentlyEnabled);

                    if (!currentlyEnabled)
                    {
                        // StringFormatter fills the "name" placeholder in the resource string with
                        // the participant's display name. The toast appears only when
                        // notifications are being turned on.
                        Toast.makeText(ParticipantDetailActivity.this, StringFormatter.from(getString(R.string.event_timing_live_tracking_notifications_enabled))
                                .with("name", mRegistration.DisplayName).toString(), Toast.LENGTH_LONG).show();
                    }

                    ((ImageView) findViewById(R.id.participant_activity_button_notification_image)).setImageResource(currentlyEnabled ? R.drawable.ic_notifications_none_white_24px : R.drawable.ic_notifications_white_24px);
                }
            }
        });

        LinearLayout shareButton = (LinearLayout) findViewById(R.id.participant_activity_button_share);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showShareDialog();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's up arrow closes this activity instead of navigating to a parent.
        if (id == android.R.id.home)
        {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the sponsor logo banner only when a logo URL is configured. Otherwise the banner is
     * hidden and has no click handler.
     */
    private void setupBannerView()
    {
        String logoUrl = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingSponsorLogoUrl;

        if (StringUtil.isNotNullOrEmpty(logoUrl))
        {
            mBannerView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = mBannerView.getLayoutParams();
            // The banner height is 3/20 of the screen width. For example, a 1080 px wide screen
            // gives 3240 / 20 = 162 px, and the integer division drops any remainder.
            params.height = ((ScreenUtil.getScreenWidth(this) * 3) / 20);
            mBannerView.setLayoutParams(params);

            PicassoWrapper.with(this).load(logoUrl).centerInside().fit().into(mBannerView);

            // The navigate URL is read once at setup, but the fallback SponsorUrl is read from
            // configuration at click time.
            final String navigateUrl = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingSponsorNavigateUrl;

            mBannerView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String url;

                    if (StringUtil.isNotNullOrEmpty(navigateUrl))
                    {
                        url = navigateUrl;
                    }
                    else
                    {
                        url = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.SponsorUrl;
                    }

                    // When user clicks the banner, open up the browser
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
        }
        else
        {
            mBannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the tracking manager for this participant's current position. Without a chip code it
     * skips the request and goes straight to the waiting-for-start cards.
     */
    private void forceUpdate()
    {
        if (mRegistration != null && mRegistration.Chipcode != null)
        {
            mApp.getLiveTrackingManager().getLivePosition(mRegistration, new CancelableCallback<GetPositionResponse>()
            {
                @Override
                public void onSuccess(GetPositionResponse getPositionResponse, Response response)
                {
                    if (getPositionResponse != null && getPositionResponse.LiveRacePositions != null && getPositionResponse.LiveRacePositions.size() != 0)
                    {
                        // Only the first position in the response is used. If that entry is null,
                        // the screen is left unchanged.
                        LiveRacePosition liveRacePosition = getPositionResponse.LiveRacePositions.get(0);

                        if (liveRacePosition != null)
                        {
                            displayLiveTrackingCards(liveRacePosition);
                        }
                    }
                    else
                    {
                        displayLiveTrackingCards(null);
                    }
                }

                // On failure the cards stay as they are. Later GetPositionResponse events can
                // still update them.
                @Override
                public void onFailure(RetrofitError error)
                {
                    // Nop
                }
            });
        }
        else
        {
            displayLiveTrackingCards(null);
        }
    }

    private void setRegistrationUi()
    {
        if (mRegistration != null)
        {
            mTextInitials.setText(mRegistration.Initials);
            GradientDrawable d = (GradientDrawable) mTextInitials.getBackground();
            // The initials circle's background is assumed to be a GradientDrawable. SRC_IN
            // replaces its colour with the registration's style colour.
            d.setColorFilter(mRegistration.getStyleColor(), PorterDuff.Mode.SRC_IN);
            mTextName.setText(mRegistration.DisplayName);

            // Builds the bib line, adding the country code when present. For example, Bibtag 123
            // and CountryCode NL give the bib_short text followed by " 123 NL".
            mTextDescription.setText(mRegistration.CountryCode != null ?
                    getString(R.string.bib_short) + " " + mRegistration.Bibtag + " " + mRegistration.CountryCode :
                    getString(R.string.bib_short) + " " + mRegistration.Bibtag);
        }
    }

    /**
     * Chooses which cards are shown from the participant's CurrentState and removes the ones that
     * do not apply. Each card is created once and then kept; it is added to its container only if
     * it is not already attached.
     */
    private void displayLiveTrackingCards(LiveRacePosition participantPositionModel)
    {
        ParticipantSummary participantSummary;

        // If summary is not found. default to waiting for race start info. This happens when no chipcode is known for this bib.
        if (participantPositionModel == null)
        {
            // A null position is treated as "waiting for race start" by building an empty summary
            // with state 1.
            participantSummary = new ParticipantSummary();
            participantSummary.CurrentState = 1;
        }
        else
        {
            participantSummary = participantPositionModel.EstimatedPosition;
        }

        // Without a summary or a known race, nothing is drawn yet. The position is kept only if
        // none was stored before, so the first one seen can still centre the map.
        if (participantSummary == null || mCurrentRace == null)
        {
            if (mLiveRacePosition == null)
            {
                mLiveRacePosition = participantPositionModel;
            }

            return;
        }

        // Reaching this point means data is ready, so the loading spinner is hidden. INVISIBLE
        // keeps its layout space.
        progressBar.setVisibility(View.INVISIBLE);

        switch (participantSummary.CurrentState)
        {
            // Waiting for race start
            case 1:

                mViewOnMapButton.setVisibility(View.GONE);

                // Remove irrelevant cards
                removeCard(mStatsCard);
                removeCard(mResultsCard);
                removeCard(mSplitsCard);
                removeCard(mFinishCard);

                // Add relevant cards
                if (mCountdownCard == null)
                {
                    // The countdown is built with the race start time from the first call. Later
                    // calls reuse it even if the race data changes.
                    mCountdownCard = new CountdownCard(mApp, this, mRegistration.getStyleColor(), mCurrentRace.StartTimeUtc, mCurrentRace.Name);
                }

                addCard(mCountdownCard, R.id.participant_activity_card_countdown_container);
                break;

            // In the race
            case 2:
            case 4:

                mViewOnMapButton.setVisibility(View.VISIBLE);

                // Remove irrelevant cards
                removeCard(mCountdownCard);
                removeCard(mResultsCard);
                removeCard(mFinishCard);

                // Add relevant cards

                if (mStatsCard == null)
                {
                    mStatsCard = new StatsCard(mApp, this, mRegistration.getStyleColor());
                }

                if (mSplitsCard == null)
                {
                    // This is built from the stored position, which onEvent sets before it calls
                    // here. loadView below then fills in the current position in both paths.
                    mSplitsCard = new SplitsCard(mApp, this, mLiveRacePosition);
                }

                addCard(mStatsCard, R.id.participant_activity_card_stats_container);
                addCard(mSplitsCard, R.id.participant_activity_card_splits_container);

                // Load view data
                mStatsCard.loadView(mCurrentRace, participantSummary);
                mSplitsCard.loadView(participantPositionModel);

                // Marker updates go only to a map fragment that is currently attached.
                if (mMapFragment != null && mMapFragment.isAdded())
                {
                    mMapFragment.updateMarker(participantPositionModel);
                }

                break;

            // Finished
            case 3:

                // A finished participant switches to results only when the configuration enables
                // them and no earlier results request has failed. Otherwise the live finish
                // estimate is shown.
                if ((mApp.ConfigurationFactory().showResults() && !mApiHasFailedResults))
                {
                    mCurrentDisplayState = DISPLAYSTATE_RESULTS;
                    setResultsCards();
                }
                else
                {
                    removeCard(mResultsCard);
                    mViewOnMapButton.setVisibility(View.GONE);

                    // Remove irrelevant cards
                    removeCard(mCountdownCard);
                    removeCard(mStatsCard);

                    // Add relevant cards
                    if (mFinishCard == null)
                    {
                        mFinishCard = new FinishTimeCard(mApp, this, mRegistration.getStyleColor());
                    }

                    if (mSplitsCard == null)
                    {
                        mSplitsCard = new SplitsCard(mApp, this, mLiveRacePosition);
                    }

                    addCard(mFinishCard, R.id.participant_activity_card_finish_container);
                    addCard(mSplitsCard, R.id.participant_activity_card_splits_container);

                    // Load view data
                    mFinishCard.loadView(mCurrentRace, participantPositionModel.EstimatedPosition.EstimatedFinishTimeInS, participantPositionModel.EstimatedPosition.SpeedInKmH);
                    mSplitsCard.loadView(participantPositionModel);

                    if (mMapFragment != null)
                    {
                        mMapFragment.updateMarker(participantPositionModel);
                    }
                }

                break;
        }
    }

    /**
     * Pauses live tracking, detaches every card and clears its field, so all cards are rebuilt
     * from result data. When no result is stored yet, the API callback calls this method again
     * once one arrives.
     */
    private void setResultsCards()
    {
        mApp.getLiveTrackingManager().onPause();
        resetAllCards();

        if (mParticipantResult == null)
        {
            getParticipantResultFromApi();
        }
        else
        {
            // Because resetAllCards has just cleared the fields, each card is created new here.
            // loadView fills the finish card with chip time and speed.
            if (mFinishCard == null)
            {
                mFinishCard = new FinishTimeCard(mApp, this, mRegistration.getStyleColor());
                mFinishCard.loadView(mCurrentRace, mParticipantResult.ChipTimeInS, mParticipantResult.SpeedInKmH);
            }

            addCard(mFinishCard, R.id.participant_activity_card_finish_container);

            if (mResultsCard == null)
            {
                mResultsCard = new ResultsCard(this, mRegistration, mParticipantResult);
            }

            addCard(mResultsCard, R.id.participant_activity_card_results_container);

            if (mSplitsCard == null)
            {
                mSplitsCard = new SplitsCard(mApp, this, mParticipantResult.Splits);
            }

            addCard(mSplitsCard, R.id.participant_activity_card_splits_container);
        }
    }

    /**
     * Clearing the fields after detaching makes the next display call build new card instances
     * instead of reusing ones tied to earlier data.
     */
    private void resetAllCards()
    {
        // Remove everything
        removeCard(mCountdownCard);
        removeCard(mStatsCard);
        removeCard(mSplitsCard);
        removeCard(mResultsCard);
        removeCard(mFinishCard);

        mCountdownCard = null;
        mStatsCard = null;
        mSplitsCard = null;
        mResultsCard = null;
        mFinishCard = null;
    }

    /**
     * Requests results for a one-element set holding this participant's external id. On success it
     * stores the first result and returns to setResultsCards; on an empty reply or failure it
     * falls back to live timing.
     */
    private void getParticipantResultFromApi()
    {
        if (mParticipantResult == null)
        {
            HashSet<String> regs = new HashSet<>();

            EventLiveService liveService = MmtRetrofitApiClient.getLiveService();
            regs.add(mRegistration.ExternalId);

            // The spinner is shown for the request, and both callback paths hide it again.
            progressBar.setVisibility(View.VISIBLE);

            liveService.getResultsByExternalId(mApp.getEventId(), regs, new CancelableCallback<GetPersonalResultsResponse>()
            {
                @Override
                public void onSuccess(GetPersonalResultsResponse getPersonalResultsResponse, Response response)
                {
                    progressBar.setVisibility(View.INVISIBLE);

                    // An empty result list is handled like a failure. The flag is set so later
                    // finished states do not request results again.
                    if (getPersonalResultsResponse == null || getPersonalResultsResponse.Results.size() == 0)
                    {
                        // No results available yet.
                        mApiHasFailedResults = true;
                        mApp.getLiveTrackingManager().onResume();

                        // Fall back to live tracking.
                        mCurrentDisplayState = DISPLAYSTATE_LIVETIMING;
                    }
                    else
                    {
                        // Only the first returned result is used, because a single id was
                        // requested.
                        mParticipantResult = getPersonalResultsResponse.Results.get(0);
                        setResultsCards();
                    }
                }

                @Override
                public void onFailure(RetrofitError error)
                {
                    progressBar.setVisibility(View.INVISIBLE);

                    // Fall back to live tracking, as when no results are available.
                    mApiHasFailedResults = true;
                    mApp.getLiveTrackingManager().onResume();
                    mCurrentDisplayState = DISPLAYSTATE_LIVETIMING;
                }
            });
        }
        else
        {
            setResultsCards();
        }
    }

    /**
     * A card is added only while it has no parent, so repeated display passes can call this
     * without adding it twice. The container id must be a FrameLayout inside mContent.
     */
    private void addCard(View card, int container)
    {
        if (card.getParent() == null)
        {
            ((FrameLayout) mContent.findViewById(container)).addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Searches each direct FrameLayout child of mContent and removes the card from whichever one
     * holds it. A null card or one that is not attached is ignored.
     */
    private void removeCard(View card)
    {
        if (card != null && card.getParent() != null)
        {
            for (int i = 0; i < mContent.getChildCount(); i++)
            {
                View v = mContent.getChildAt(i);

                if (v instanceof FrameLayout)
                {
                    ((FrameLayout) v).removeView(card);
                }
            }
        }
    }

    /**
     * Subscribes to the {@link nl.sybelix.common.api.models.Event.livenew.GetPositionResponse} event.
     * <p/>
     *
     * @param getPositionResponse the {@link nl.sybelix.common.api.models.Event.livenew.GetPositionResponse} event.
     */
    public void onEvent(GetPositionResponse getPositionResponse)
    {
        if (mCurrentDisplayState != DISPLAYSTATE_RESULTS)
        {
            for (LiveRacePosition participant : getPositionResponse.LiveRacePositions)
            {
                if (participant.ChipCode.equals(mRegistration.Chipcode))
                {
                    mLiveRacePosition = participant;
                    displayLiveTrackingCards(participant);
                }
            }
        }
    }

    /**
     * Fetches the event's races and picks the one whose Id equals the registration's RaceId. In
     * the live timing state it then refreshes the position, since earlier display attempts
     * returned early without a race.
     */
    private void getRaces()
    {
        MmtRetrofitApiClient.getEventInfoService().GetEventTracks(mApp.getEventId(), new CancelableCallback<EventRacesModel>()
        {
            @Override
            public void onSuccess(EventRacesModel eventRacesModel, Response response)
            {
                // Find current race.
                for (EventRacesModel.EventRaceSummary raceSummary : eventRacesModel.Races)
                {
                    if (mRegistration != null && raceSummary.Id == mRegistration.RaceId)
                    {
                        mCurrentRace = raceSummary;

                        // Are we in the Live tracking state or the results state?
                        if (mCurrentDisplayState == DISPLAYSTATE_LIVETIMING)
                        {
                            forceUpdate();
                        }
                    }
                }
            }

            @Override
            public void onFailure(RetrofitError error)
            {
                // Nop
            }
        });
    }

    /**
     * Opens the live tracking share dialog only when social sharing is enabled in the
     * configuration.
     */
    private void showShareDialog()
    {
        Log.d("LiveTracking", "showShareDialog");

        if (mApp.ConfigurationFactory().socialSharingEnabled())
        {
            FragmentManager fm = getSupportFragmentManager();
            // Without a registration, the dialog gets empty strings for the name and chip code.
            String followName = mRegistration != null ? mRegistration.DisplayName : "";
            String s = mRegistration != null ? mRegistration.Chipcode : "";
            // The config provider reads the user name, app name, event id and context from the
            // application object each time the dialog asks.
            SocialShareDialogFragment.newLiveTrackingInstance(new SocialShareConfigProvider()
            {
                @Override
                public String getUserName()
                {
                    return mApp.getUserName();
                }

                @Override
                public String getAppName()
                {
                    return mApp.getAppNaam();
                }

                @Override
                public Integer getEventId()
                {
                    return mApp.getEventId();
                }

                @Override
                public Context getContext()
                {
                    return mApp;
                }
            }, followName, s).show(fm, "fragment_edit_name");
        }
    }

    /**
     * Rebuilds the follow button, its listener and the notification icon after a follow request,
     * so they match the tracking manager's current state.
     */
    public void onEvent(FollowRequestEvent followRequestEvent)
    {
        loadFollowingBackdrop();
    }
}
