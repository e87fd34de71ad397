/*
 * Keeps the list of followed participants and turns it into moving map positions, both during the
 * live window and in replay afterwards. Two self-reposting loops share state: mLivePositionUpdater
 * requests positions every 15 seconds while mUpdaterShouldRun is true, and mDisplayRunnable moves
 * each stored position along its course once a second and posts the response on EventBus. Once
 * LiveTrackingAvailableTillUtc has passed, requests are made for mCurrentPlaybackDate, which the
 * display loop advances by mPlaybackIntervalInSeconds each tick. onResume starts both loops and
 * restores follows saved by onPause through LiveTrackingSettingsHelper.
 */
package nl.jalnedex.mmt;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.jalnedex.mmt.fragments.event.livetracking.LiveTrackingOverviewFragment;
import nl.jalnedex.mmt.interfaces.events.live.FollowRequestEvent;
import nl.jalnedex.mmt.interfaces.events.live.LiveErrorEvent;
import nl.jalnedex.mmt.interfaces.events.live.NetworkMessageEvent;
import nl.jalnedex.mmt.interfaces.events.live.ProgressIndicatorEvent;
import nl.jalnedex.mmt.interfaces.events.live.ReplayInterfaceUpdateEvent;
import nl.jalnedex.mmt.interfaces.events.live.StatusMessageEvent;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.jalnedex.mmt.util.TimeConverter;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.livenew.FindParticipantsResponse;
import nl.sybelix.common.api.models.Event.livenew.FollowRequest;
import nl.sybelix.common.api.models.Event.livenew.GetPositionResponse;
import nl.sybelix.common.api.models.Event.livenew.LiveRacePosition;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.util.DateUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LiveTrackingManager {

    private final MmtApplication mApp;
    private MapCourseHelper mMapCourseHelper;

    /**
     * Both handlers bind to the looper of the thread that builds this manager; mHandler drives the
     * 15 second poll and mDisplayHandler the one second display tick.
     */
    private final Handler mHandler = new Handler();
    private final Handler mDisplayHandler = new Handler();

    /**
     * ExternalId identifies a participant for de-duplication, unfollow and persistence, while
     * Chipcode is what position requests send; followParticipant caps the list at 25.
     */
    public ArrayList<Registration> mCurrentlyTrackingParticipants = new ArrayList<>();
    public Registration mCurrentlyAddingParticipant;
    public boolean mPlaybackIsPaused = true;

    /**
     * Signed step sizes; with a negative mPlaybackIntervalInSeconds the display loop moves
     * mCurrentPlaybackDate backwards and accepts negative elapsed time.
     */
    public static final int[] PLAYBACK_SPEEDS = {-240, -120, -60, -45, -30, -15, -10, -5, -1, 1, 5, 10, 15, 30, 45, 60, 120, 240};
    public static final DecimalFormat ONE_DECIBELS_FORMAT = new DecimalFormat("#,##0.#");

    /**
     * Gate for the poll loop: cleared when a poll starts and set again by each callback or early
     * return of updateLivePositions.
     */
    private boolean mUpdaterShouldRun;
    /**
     * Seconds of race time per one second display tick in replay; it also scales elapsed time
     * before interpolation.
     */
    public int mPlaybackIntervalInSeconds = 60;
    public List<LiveTrackingOverviewFragment.StatusMessageViewHolder> statusMessagesViewHolder = new ArrayList<>();

    /**
     * Set only around replay requests; while true the display loop neither moves positions nor
     * advances the playback date.
     */
    private boolean isLoadingDataFromServer;
    private int mPlaybackTimeInSeconds = 0;
    /**
     * Greatest official or unofficial finish time seen; startPlayBackLivePositions never resets
     * it, so it only grows.
     */
    private double mLastFinishTimeInSeconds = 0;

    /**
     * Base time for the next interpolation step; the display loop restamps it after each step.
     */
    private Date mLastDataUpdate;
    /**
     * Stamped only on a successful position response; tryShowBadConnectionView measures staleness
     * from it.
     */
    private Date mLastUpdateReceivedFromApi;
    /**
     * Advanced in place by the display loop; null while it has never been set or when no start
     * time or event date was found.
     */
    private Date mCurrentPlaybackDate;

    public long mElapsedSinceLastCalculationInMs;

    private CancelableCallback<GetPositionResponse> mUpdatePositionsCallback;
    private GetPositionResponse mGetPositionResponse;
    private boolean mRunnablesPosted;

    /**
     * Registering on the default EventBus is what delivers FollowRequestEvent to onEvent.
     */
    public LiveTrackingManager(MmtApplication app) {
        this.mUpdaterShouldRun = true;
        this.mApp = app;
        EventBus.getDefault().register(this);
    }

    public MapCourseHelper getMapCourseHelper() {
        return mMapCourseHelper;
    }

    public void setMapCourseHelper(MapCourseHelper mMapCourseHelper) {
        this.mMapCourseHelper = mMapCourseHelper;
    }

    public void onResume() {
        mUpdaterShouldRun = true;

        // onPause does not remove the runnables, it only stops polling through mUpdaterShouldRun,
        // so this flag keeps a second onResume from starting duplicate loops.
        if (!mRunnablesPosted) {
            mHandler.post(mLivePositionUpdater);
            mDisplayHandler.post(mDisplayRunnable);
            mRunnablesPosted = true;
        }

        // Null when onPause has never saved a set.
        Set<String> externalIdSet = LiveTrackingSettingsHelper.getExternalIdsFromSettings(mApp.getBaseContext());
        if (externalIdSet != null) {
            for (String externalId : externalIdSet) {

                boolean alreadyAdded = false;
                for (Registration mSearchResultParticipant : mCurrentlyTrackingParticipants) {
                    if (mSearchResultParticipant.ExternalId != null) {
                        if (mSearchResultParticipant.ExternalId.equals(externalId)) {
                            alreadyAdded = true;
                        }
                    }
                }
                if (!alreadyAdded) {
                    //Note: this triggers a server-call that will add the participant, store the externalId in this mCurrentlyTrackingParticipants and update the map with new data.
                    findParticipants("id:" + externalId, true);
                }
            }
        }

        // Forced so the UI gets an answer at once instead of waiting for the next 15 second poll.
        updateLivePositions(true);
    }

    /**
     * Only polling stops; the display loop keeps running and still stamps mLastDataUpdate while
     * positions are stored.
     */
    public void onPause() {
        mUpdaterShouldRun = false;
        if (mCurrentlyTrackingParticipants != null) {
            LiveTrackingSettingsHelper.saveExternalIdsToSettings(mApp.getBaseContext(), mCurrentlyTrackingParticipants);
        }
    }

    /**
     * Posts nothing when no one is followed or when no response has arrived yet; a null message
     * clears an earlier warning.
     */
    private void tryShowBadConnectionView() {
        if (mCurrentlyTrackingParticipants == null || mCurrentlyTrackingParticipants.size() == 0)
            return;

        if (!CacheManager.isNetworkAvailable(mApp.getBaseContext())) {
            EventBus.getDefault().post(new NetworkMessageEvent(mApp.getString(R.string.event_timing_live_tracking_no_network)));
        } else if (mLastUpdateReceivedFromApi != null) {
            long difInMinutes = DateUtil.getDateDiffInMinutes(mLastUpdateReceivedFromApi, new Date());
            // A response 4 minutes old, for example, gives the slow-network text with "minutes"
            // set to 4; anything under 3 minutes clears the message.
            if (difInMinutes >= 3) {
                String message = StringFormatter.from(mApp.getString(R.string.event_timing_live_tracking_slow_network)).with("minutes", difInMinutes).toString();
                EventBus.getDefault().post(new NetworkMessageEvent(message));
            } else
                EventBus.getDefault().post(new NetworkMessageEvent(null));
        }
    }

    private void postStatusMessageToDisplay(String liveTrackingStatus) {
        EventBus.getDefault().post(new StatusMessageEvent(liveTrackingStatus));
    }

    /**
     * Restarts replay from the earliest participant start unless a continuous replay is already
     * under way and has not passed the last finish time.
     */
    public void startPlayBackLivePositions(boolean playOnlyOnce) {
        if (mCurrentlyTrackingParticipants == null || mCurrentlyTrackingParticipants.size() == 0) {
            mUpdaterShouldRun = true;
            return;
        }

        //if we're already playing back and havent' finished the course yet, then our job here is done.
        if (!playOnlyOnce && mPlaybackTimeInSeconds != 0 && mPlaybackTimeInSeconds < mLastFinishTimeInSeconds) {
            mUpdaterShouldRun = true;
        } else {
            //start with a date far in the future, so any participant start time will be earlier
            Calendar calendarWithIrrelevantFutureDate = Calendar.getInstance();
            calendarWithIrrelevantFutureDate.setTime(new Date());
            // A date 200 years ahead is later than any real start time, so the first non-null
            // StartTime replaces it.
            calendarWithIrrelevantFutureDate.add(Calendar.YEAR, 200);
            mCurrentPlaybackDate = calendarWithIrrelevantFutureDate.getTime();

            //search for the time of which there definitely are cached live updates. Use oldest found participant start time.
            for (Registration currentlyTrackingParticipant : mCurrentlyTrackingParticipants) {
                if(currentlyTrackingParticipant!=null) {
                    //Determine and set starttime for playback
                    Date participantStartTime = currentlyTrackingParticipant.StartTime;
                    if (participantStartTime != null && participantStartTime.before(mCurrentPlaybackDate)) {
                        //copy, because the playback date is advanced in place
                        mCurrentPlaybackDate = new Date(participantStartTime.getTime());
                    }

                    //Determine and set last finish time of all participants for playback
                    Double finishTime = null;
                    if (currentlyTrackingParticipant.OfficialFinishTimeInS != null) {
                        finishTime = currentlyTrackingParticipant.OfficialFinishTimeInS;
                    } else {
                        finishTime = currentlyTrackingParticipant.UnofficialFinishTimeInS;
                    }

                    if (finishTime != null && finishTime > mLastFinishTimeInSeconds) {
                        mLastFinishTimeInSeconds = finishTime;
                    }
                }
            }

            // Still equal to the far future date means no participant had a StartTime, so the
            // event date is the only starting point left.
            if (mCurrentPlaybackDate.equals(calendarWithIrrelevantFutureDate.getTime())) {
                Log.e("LiveTrackingManager", "We looped through participants for playback but we did not find a good start time! Using EventDateUtc instead.");
                Date eventDateUtc = mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.EventDateUtc;
                mCurrentPlaybackDate = eventDateUtc != null ? new Date(eventDateUtc.getTime()) : null;
            }

            mPlaybackTimeInSeconds = 0;

            // Tells the replay UI the step size and the total length before the first positions
            // arrive.
            EventBus.getDefault().post(new ReplayInterfaceUpdateEvent(mPlaybackIntervalInSeconds, mLastFinishTimeInSeconds));

            if (playOnlyOnce) {
                updateLivePositions(true);
                // After one forced refresh the replay UI is reset to zero.
                EventBus.getDefault().post(new ReplayInterfaceUpdateEvent(0, 0));
            } else {
                updateLivePositions(true);
                mUpdaterShouldRun = true;
            }
        }
    }


    public void updateLivePositions(final boolean forceUpdate) {
        // Decides whether requests ask for current positions or for those at mCurrentPlaybackDate.
        boolean liveTrackingAvailable = new Date().before(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc);

        if (mCurrentlyTrackingParticipants == null || mCurrentlyTrackingParticipants.size() == 0) {
            // Setting the flag here keeps the poll loop retrying, so following someone later
            // starts updates on the next tick.
            mUpdaterShouldRun = true;
            return;
        }

        //nothing to update if live tracking is over and we don't have a manual refresh request and we're not playing back
        if (!liveTrackingAvailable && mPlaybackIsPaused && !forceUpdate)
            mUpdaterShouldRun = true;
        else {
            // Each call gets its own callback, so only a forced call's answer is posted at once,
            // even when a poll starts while it is under way.
            mUpdatePositionsCallback = new CancelableCallback<GetPositionResponse>() {
                @Override
                public void onSuccess(GetPositionResponse getPositionResponse, Response response) {
                    //stop the progress indicator
                    isLoadingDataFromServer = false;
                    EventBus.getDefault().post(new ProgressIndicatorEvent(false));
                    mLastUpdateReceivedFromApi = new Date();
                    mLastDataUpdate = new Date();
                    mUpdaterShouldRun = true;
                    mGetPositionResponse = getPositionResponse;
                    // Unforced answers are only stored; the display loop posts them within a
                    // second after moving each position.
                    if (forceUpdate)
                        EventBus.getDefault().post(mGetPositionResponse);
                    if (getPositionResponse.status != null)
                        postStatusMessageToDisplay(getPositionResponse.status);

                }

                @Override
                public void onFailure(RetrofitError error) {
                    isLoadingDataFromServer = false;
                    EventBus.getDefault().post(new ProgressIndicatorEvent(false));
                    // The flag is set again so the next 15 second tick retries.
                    Log.d("LiveTrackingManager", "GetParticipantPositions failure: " + error.getMessage());
                    mUpdaterShouldRun = true;
                }
            };

            List<String> chipCodes = new ArrayList<>();

            for (Registration mSearchResultParticipant : mCurrentlyTrackingParticipants) {
                // Order follows the followed list; a participant without a Chipcode adds null.
                chipCodes.add(mSearchResultParticipant.Chipcode);
            }

            // A null time asks for current positions.
            if (liveTrackingAvailable) {
                MmtRetrofitApiClient.getLiveService().GetParticipantPositions(mApp.getEventId(), chipCodes, null, mUpdatePositionsCallback);
            } else if (mCurrentPlaybackDate != null) {

                //start the progress indicator
                isLoadingDataFromServer = true;
                EventBus.getDefault().post(new ProgressIndicatorEvent(true));

                MmtRetrofitApiClient.getLiveService().GetParticipantPositions(mApp.getEventId(), chipCodes, TimeConverter.TimeInUtcText(mCurrentPlaybackDate), mUpdatePositionsCallback);
            } else {
                // Live tracking has ended but there is no playback date, so current positions are
                // asked for as in live mode.
                MmtRetrofitApiClient.getLiveService().GetParticipantPositions(mApp.getEventId(), chipCodes, null, mUpdatePositionsCallback);
            }
        }
    }

    /**
     * Uses the application context, as onResume does when it restores follows with an "id:" query.
     */
    public void findParticipants(String queryText, final boolean startFollowing) {
        findParticipants(mApp.getApplicationContext(), queryText, startFollowing);
    }

    /**
     * The context shows the error when following would pass the maximum, so it must be an
     * activity for that dialog to appear.
     */
    public void findParticipants(final Context context, String queryText, final boolean startFollowing) {
        CancelableCallback<FindParticipantsResponse> findParticipantCallback = new CancelableCallback<FindParticipantsResponse>(null) {
            @Override
            public void onSuccess(FindParticipantsResponse findParticipantsResponse, Response response) {
                // A null response posts nothing; an empty one is still posted so listeners can
                // show that nothing was found.
                if (findParticipantsResponse != null) {
                    if (findParticipantsResponse.Registrations == null || findParticipantsResponse.Registrations.size() == 0) {
                        EventBus.getDefault().post(findParticipantsResponse);
                    } else {
                        for (Registration newParticipant : findParticipantsResponse.Registrations) {
                            if (newParticipant != null & startFollowing)
                                followParticipant(context, newParticipant, new FollowRequest());
                        }
                        EventBus.getDefault().post(findParticipantsResponse);
                        // followParticipant already forces a refresh per participant; this one
                        // runs once more after all are added.
                        updateLivePositions(true);
                    }
                }
            }

            @Override
            public void onFailure(RetrofitError error) {
                // Search failures reach the UI as a LiveErrorEvent with code 1.
                EventBus.getDefault().post(new LiveErrorEvent(1, error));
            }
        };
        MmtRetrofitApiClient.getLiveService().FindParticipants(mApp.getEventId(), queryText, findParticipantCallback);
    }

    /**
     * Runs once a second and only works when positions are stored, a course helper is set and no
     * replay request is loading.
     */
    public final Runnable mDisplayRunnable = new Runnable() {
        public void run() {

            boolean liveTrackingAvailable = new Date().before(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc);

            if (mGetPositionResponse != null && mGetPositionResponse.LiveRacePositions != null && mMapCourseHelper != null && !isLoadingDataFromServer) {

                //no point updating the interface when live tracking is over and the playback is paused.
                if (liveTrackingAvailable || !mPlaybackIsPaused) {

                    if (mLastDataUpdate == null) mLastDataUpdate = new Date();
                    // Real milliseconds since the last step; in replay it is scaled, so 1000 ms at
                    // interval 60 becomes 60000 ms of race time.
                    mElapsedSinceLastCalculationInMs = new Date().getTime() - mLastDataUpdate.getTime();

                    if (!liveTrackingAvailable) {
                        mElapsedSinceLastCalculationInMs = mElapsedSinceLastCalculationInMs * mPlaybackIntervalInSeconds;
                    }

                    //we're calculating with a positive change in time. When the device clock changes back in time this avoids backward movement.
                    if ((liveTrackingAvailable || mPlaybackIntervalInSeconds > 0 ? mElapsedSinceLastCalculationInMs : -mElapsedSinceLastCalculationInMs) <= 0) {
                        mDisplayHandler.postDelayed(mDisplayRunnable, 1000);
                        return;
                    }

                    for (LiveRacePosition liveRacePositionToUpdateInterpolatedGpsLocationFor : mGetPositionResponse.LiveRacePositions) {
                        // Interpolates from the playback date only in replay with a known date,
                        // otherwise from the device clock.
                        getEstimatedLocation(liveRacePositionToUpdateInterpolatedGpsLocationFor, !liveTrackingAvailable && mCurrentPlaybackDate != null);
                    }

                    if (!liveTrackingAvailable) {
                        double updateIntervalTimeInSec = 1.0;

                        if (mCurrentPlaybackDate != null)
                            mCurrentPlaybackDate.setTime(mCurrentPlaybackDate.getTime() + (long) (mPlaybackIntervalInSeconds * updateIntervalTimeInSec) * 1000);
                        mPlaybackTimeInSeconds += mPlaybackIntervalInSeconds * updateIntervalTimeInSec;

                        EventBus.getDefault().post(new ReplayInterfaceUpdateEvent(mPlaybackTimeInSeconds, mLastFinishTimeInSeconds));
                    }

                    // The response posted holds positions that were changed in place by
                    // getEstimatedLocation.
                    EventBus.getDefault().post(mGetPositionResponse);

                    mLastDataUpdate = new Date();
                } else {
                    // Restamping while replay is paused keeps resuming from jumping ahead by the
                    // whole paused time.
                    mLastDataUpdate = new Date();
                }
            }

            // Reposted on every path, so the loop never stops by itself.
            mDisplayHandler.postDelayed(mDisplayRunnable, 1000);
        }
    };


    /**
     * Changes the position in place: distance, coordinates and time from start are written back,
     * so each tick builds on the last.
     */
    private LiveRacePosition getEstimatedLocation(LiveRacePosition liveRacePosition, boolean isPlayBacking) {
        // Course null or empty leaves the position as the server sent it.
        List<Coordinate> course = mMapCourseHelper.getTrackCourse(liveRacePosition.RaceId);

        if (course == null || course.size() == 0)
            return liveRacePosition;

        //state 3: no estimation needed
        if (liveRacePosition.EstimatedPosition.CurrentState == 3)
            return liveRacePosition;

        // Speed in m/s times elapsed seconds: 12 km/h over 60 s of replay gives 3.333 x 60 = 200
        // m; a negative elapsed moves the runner back.
        double distanceFromLastKnownPointInMeters = liveRacePosition.EstimatedPosition.SpeedInKmH * (1000d / 3600d) * (mElapsedSinceLastCalculationInMs / 1000d);

        Coordinate lastLocation = CoordinateUtil.coordinateAtDistance(course, (liveRacePosition.EstimatedPosition.DistanceFromStartInM + distanceFromLastKnownPointInMeters));

        liveRacePosition.EstimatedPosition.Latitude = lastLocation.Latitude;
        liveRacePosition.EstimatedPosition.Longitude = lastLocation.Longitude;

        // The cast truncates toward zero, so 200.4 m is stored as 200.
        liveRacePosition.EstimatedPosition.DistanceFromStartInM = (int) (liveRacePosition.EstimatedPosition.DistanceFromStartInM + distanceFromLastKnownPointInMeters);

        // Without a start time the time from start is shown as zero.
        if (liveRacePosition.EstimatedPosition.StartTimeUtc == null)
            liveRacePosition.EstimatedPosition.TimeFromStartInS = 0;
        else
            liveRacePosition.EstimatedPosition.TimeFromStartInS = (isPlayBacking ? (int) DateUtil.getDateDiffInSeconds(liveRacePosition.EstimatedPosition.StartTimeUtc, mCurrentPlaybackDate) : (int) DateUtil.getDateDiffInSeconds(liveRacePosition.EstimatedPosition.StartTimeUtc, new Date()));

        return liveRacePosition;
    }

    private final Runnable mLivePositionUpdater = new Runnable() {
        public void run() {
            if (mUpdaterShouldRun) {

                //no new request until the previous one has returned
                mUpdaterShouldRun = false;

                updateLivePositions(false);
                tryShowBadConnectionView();
            }
            // Reposted whether or not it polled, so a pending request only delays polling by whole
            // 15 second steps.
            mHandler.postDelayed(mLivePositionUpdater, 15000);//Live-tracking update interval
        }
    };

    /**
     * Called by EventBus for each FollowRequestEvent posted while this manager is registered.
     */
    public void onEvent(FollowRequestEvent followRequestEvent) {
        if (followRequestEvent.follow) {
            mApp.getLiveTrackingManager().followParticipant(followRequestEvent.context, followRequestEvent.registration, followRequestEvent.followRequest);
            mApp.getLiveTrackingManager().updateLivePositions(true);
        } else {
            unFollowParticipant(followRequestEvent.registration);
        }
    }

    /**
     * The context must be able to show the dialog when the limit of 25 is reached.
     */
    private void followParticipant(Context context, Registration registration, FollowRequest followRequest) {
        AnalyticsWrapper.sendButtonPressEvent(mApp.getString(R.string.analytics_button_press_live_tracking_search_add_athlete));

        if (registration != null) {
            //if there was already an earlier instance, remove it. The prevents 'double' entries.
            for (Registration currentlyTrackingParticipant : mCurrentlyTrackingParticipants) {
                if (currentlyTrackingParticipant.ExternalId != null && currentlyTrackingParticipant.ExternalId.equals(registration.ExternalId)) {
                    // Leaving the loop right after the removal avoids iterating a list that was
                    // just changed.
                    mCurrentlyTrackingParticipants.remove(currentlyTrackingParticipant);
                    break;
                }
            }

            // The limit is checked after the old entry is removed, so with 25 followed, following
            // one of them again drops to 24 and succeeds.
            if (mCurrentlyTrackingParticipants.size() >= 25) {
                MmtDialogHelpers.showFoutMelding(context, mApp.getString(R.string.error),
                        StringFormatter.from(mApp.getString(R.string.event_timing_live_tracking_max_25_participants_message)).with("maximum", "25").format());
                return;
            }

            // The list and a forced refresh change before the server answers the follow call.
            mCurrentlyTrackingParticipants.add(registration);
            updateLivePositions(true);

            MmtRetrofitApiClient.getLiveService().Follow(mApp.getEventId(), registration.ExternalId, followRequest, new CancelableCallback<GenericModel>() {
                @Override
                public void onSuccess(GenericModel genericModel, Response response) {
                    Log.i("LiveTrackingManager", "Follow " + genericModel.IsOk);
                }

                @Override
                public void onFailure(RetrofitError error) {
                    //TODO broadcast errors?
                }
            });
        } else
            Log.e("LiveTrackingManager", "participantModel is null in method followParticipant!");
    }

    /**
     * participantModel must not be null because its ExternalId is read.
     */
    private void unFollowParticipant(Registration participantModel) {
        AnalyticsWrapper.sendButtonPressEvent(mApp.getString(R.string.analytics_button_press_live_tracking_unfollow));

        // Matched on ExternalId, as follow does. Unfollow is sent to the server even when the
        // participant is not in the list.
        for (Registration currentlyTrackingParticipant : mCurrentlyTrackingParticipants) {
            if (currentlyTrackingParticipant.ExternalId != null && currentlyTrackingParticipant.ExternalId.equals(participantModel.ExternalId)) {
                mCurrentlyTrackingParticipants.remove(currentlyTrackingParticipant);
                break;
            }
        }

        MmtRetrofitApiClient.getLiveService().Unfollow(mApp.getEventId(), participantModel.ExternalId, new FollowRequest(), new CancelableCallback<GenericModel>() {
            @Override
            public void onSuccess(GenericModel genericModel, Response response) {
                Log.i("LiveTrackingManager", "Unfollow " + genericModel.IsOk);
            }

            @Override
            public void onFailure(RetrofitError error) {
                //TODO broadcast errors?
            }
        });
    }

    /**
     * Strictly after the end time; at the exact end time this and the live check in
     * updateLivePositions are both false.
     */
    public boolean isLiveTrackingExpired() {
        return new Date().after(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc);
    }

    /**
     * Open window on both ends, checked with two separate reads of the clock.
     */
    public boolean isLiveTrackingAvailableNow() {
        return new Date().after(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingAvailableFromUtc)
                && new Date().before(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc);
    }

    /**
     * Uses the caller's callback and touches no shared state; with a playback date set it asks for
     * that moment instead of now.
     */
    public void getLivePosition(Registration mRegistration, CancelableCallback<GetPositionResponse> callback) {
        ArrayList<String> list = new ArrayList<String>() {{
            add(mRegistration.Chipcode);
        }};
        if (mCurrentPlaybackDate != null)
            MmtRetrofitApiClient.getLiveService().GetParticipantPositions(mApp.getEventId(), list, TimeConverter.TimeInUtcText(mCurrentPlaybackDate), callback);
        else
            MmtRetrofitApiClient.getLiveService().GetParticipantPositions(mApp.getEventId(), list, null, callback);
    }

    /**
     * A null argument gives false; equals is called on the argument, so entries with a null
     * ExternalId never match.
     */
    public boolean isBeingTracked(String externalId) {
        if (externalId != null)
            for (Registration currentlyTrackingParticipant : mCurrentlyTrackingParticipants)
                if (externalId.equals(currentlyTrackingParticipant.ExternalId))
                    return true;
        return false;
    }
}
