/*
 * Sends a runner's live position to the server through the activity service and reacts to its
 * replies. handleLocationUpdate posts an update at most once per interval of running time, while
 * startLiveTrack, pauseLiveTrack and stopLiveTrack post lifecycle calls. Each of these does
 * nothing unless live tracking is enabled in settings. Every successful reply goes to
 * handleLiveResult, which keeps the server's track id in a static field and passes cheers to the
 * audio coach; failures are ignored.
 */
package nl.jalnedex.core.activity;

import android.location.Location;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.LiveModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles all Live Track functions
 */
public class LiveTrackManager {
    /**
     * Minimum gap, in seconds of running time, between two live updates. It is public and static,
     * so changing it affects every instance.
     */
    public static int LiveIntervalInSecondes = 15;
    private static final String TAG = "LiveTrackManager";
    private BaseApplication mApp;

    /**
     * Static, so the id survives new instances of this class. 0 means no track is known yet and is
     * sent to the server as null.
     */
    static int mLiveTrackId;

    public LiveTrackManager(BaseApplication app) {
        mApp = app;
    }

    public void handleLocationUpdate(Location location, DataPoint dataPoint)
    {
        RunData runData = mApp.getRunData();

        double currentSpeed = runData.getSpeed();

        if (runData.previousLiveUpdatePoint != null) {
            // Once a live update has been sent, the reported speed is computed over the stretch
            // between that update's data point and this one, instead of using the run's current
            // speed.
            currentSpeed = RunData.calculateSpeed(runData.previousLiveUpdatePoint.afstandInMeters - dataPoint.afstandInMeters,
                    runData.previousLiveUpdatePoint.tijdInSecondes - dataPoint.tijdInSecondes);
        }

        // Example with the default interval: if the last update went out at 30 s of running time,
        // an update at 44 s is skipped and one at 45 s is sent.
        if (mApp.getSettings().enableLiveTracking() && runData.getRunningTime() >= (runData.previousLiveUpdateInSecondes + LiveIntervalInSecondes)) {

            RetrofitApiClient.getActivityService().LiveUpdate(runData.getRunningTime(), runData.getDistance(),
                    currentSpeed,
                    location.getLatitude(), location.getLongitude(), location.getAltitude(),
                    Math.round(location.getAccuracy()), mLiveTrackId == 0 ? null : mLiveTrackId, new CancelableCallback<LiveModel>() {
                        @Override
                        public void onSuccess(LiveModel result, Response response) {
                            handleLiveResult(result);
                        }

                        @Override
                        public void onFailure(RetrofitError error) {
                        }
                    });
            // The marks are set as soon as the request is queued, not when it succeeds, so a
            // failed request still delays the next attempt by a full interval.
            runData.previousLiveUpdateInSecondes = runData.getRunningTime();
            runData.previousLiveUpdatePoint = dataPoint;
        }
    }

    /**
     * Start tracking
     */
    public void startLiveTrack(){
        RunData runData = mApp.getRunData();

        if (mApp.getSettings().enableLiveTracking()) {

            // Prefers the course id of the run's registration, then a nonzero race id from the
            // user's event registration, and otherwise 0.
            int parcoursId =
                    (runData.hasInschrijving() && runData.getInschrijving().ParcoursId != null)
                            ? runData.getInschrijving().ParcoursId :
                            ((mApp.getUserEventRegistration() != null && mApp.getUserEventRegistration().RaceId != 0) ? mApp.getUserEventRegistration().RaceId : 0);


            RetrofitApiClient.getActivityService().LiveStart(parcoursId, new CancelableCallback<LiveModel>() {
                @Override
                public void onSuccess(LiveModel result, Response response) {
                    handleLiveResult(result);
                }

                @Override
                public void onFailure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Pause tracking
     */
    public void pauseLiveTrack(){

        if (mApp.getSettings().enableLiveTracking()) {

            RetrofitApiClient.getActivityService().LivePause(new CancelableCallback<LiveModel>() {
                @Override
                public void onSuccess(LiveModel result, Response response) {
                    handleLiveResult(result);
                }

                @Override
                public void onFailure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Stop it
     */
    public void stopLiveTrack(){

        if (mApp.getSettings().enableLiveTracking()) {

            RetrofitApiClient.getActivityService().LiveStop(new CancelableCallback<LiveModel>() {
                @Override
                public void onSuccess(LiveModel result, Response response) {
                    handleLiveResult(result);
                }

                @Override
                public void onFailure(RetrofitError error) {
                }
            });
        }
    }
    /**
     * Shared by all four requests. A nonzero track id replaces the stored one, so a reply carrying
     * 0 keeps the previous id. A positive cheer sound id takes priority over the HasCheer flag.
     * Otherwise a cheer is announced as a like, as a message when status text is present, or as a
     * plain cheer. Listeners are told of the status change in both branches.
     */
    private void handleLiveResult(LiveModel result)
    {
        if (result != null) {
            if (result.LiveTrackId != 0) {
                mLiveTrackId = result.LiveTrackId;
            }
            if (result.PlayCheerSoundId > 0) {
                mApp.getAudioCoach().liveAanmoedigingOntvangen(result.PlayCheerSoundId);
                ActivityNotificationHub.getInstance().notifyLiveStatusUpdate();
            }
            else if (result.HasCheer){
                if (result.IsFacebookLike()) {
                    mApp.getAudioCoach().liveAanmoedigingLikeOntvangen();
                } else {
                    if (result.status != null && result.status.length() > 0) {
                        mApp.getAudioCoach().liveAanmoedigingBerichtOntvangen();
                    } else {
                        mApp.getAudioCoach().liveAanmoedigingOntvangen();
                    }
                }
                ActivityNotificationHub.getInstance().notifyLiveStatusUpdate();
            }
        }
    }
}
