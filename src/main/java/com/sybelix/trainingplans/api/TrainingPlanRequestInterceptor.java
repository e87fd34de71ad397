/*
 * Adds query parameters to each outgoing training-plan request, taken from the app config at the
 * moment of the call. The config is held through a WeakReference, so once it has been collected
 * only the key parameter is added.
 */
package com.sybelix.trainingplans.api;

import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import java.lang.ref.WeakReference;

import retrofit.RequestInterceptor;

public class TrainingPlanRequestInterceptor implements RequestInterceptor {

    private WeakReference<TrainingPlanConfigProvider> weakReference = null;

    public TrainingPlanRequestInterceptor(TrainingPlanConfigProvider config) {
        this.weakReference = new WeakReference<TrainingPlanConfigProvider>(config);
    }

    @Override
    public void intercept(RequestFacade request) {
        TrainingPlanConfigProvider appConfig = this.weakReference.get();
        // User and device ids are sent only when a config is present and reports a logged-in user.
        if (appConfig != null && appConfig.isLoggedIn()) {
            request.addQueryParam("userguid", appConfig.getUserGuid());
            request.addQueryParam("uniqueDeviceId", appConfig.getDeviceGuid());
        }
        request.addQueryParam("key", "YOUR_API_KEY");

        if (appConfig != null) {
            // An event id of zero is treated as no event, and the parameter is left out.
            if (appConfig.getEventId() != 0) {
                request.addQueryParam("eventId", "" + appConfig.getEventId());
            }
            // The lcid parameter is added whenever a config is present, even for a user who is not
            // logged in.
            String LCID = appConfig.getLCID();
            request.addQueryParam("lcid", LCID);
        }
    }
}
