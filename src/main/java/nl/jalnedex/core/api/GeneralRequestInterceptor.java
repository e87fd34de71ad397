/*
 * Adds identifying data to every outgoing Retrofit request: the user guid when logged in, the
 * device guid, the configured event id when non-zero, and a key parameter, plus JSON Accept and
 * Content-type headers. It holds the application through a WeakReference, so the interceptor does
 * not keep it alive.
 */
package nl.jalnedex.core.api;

import java.lang.ref.WeakReference;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;

import retrofit.RequestInterceptor;

public class GeneralRequestInterceptor implements RequestInterceptor {

    private WeakReference<BaseApplication> weakReference = null;

    public GeneralRequestInterceptor(BaseApplication baseApplication) {

        weakReference = new WeakReference<BaseApplication>(baseApplication);
    }

    @Override
    public void intercept(RequestFacade request) {

        BaseApplication app = weakReference.get();

        if (app != null && app.isLoggedIn()) {
            request.addQueryParam("userguid", app.getUserGuid());
        }

        request.addQueryParam("uniqueDeviceId", app.getDeviceGuid());

        if (app.getResources().getInteger(R.integer.config_event_id) != 0)
            request.addQueryParam("eventId", "" + app.getResources().getInteger(R.integer.config_event_id));

        request.addQueryParam("key", "YOUR_API_KEY");
        request.addHeader("Accept", "application/json");
        request.addHeader("Content-type", "application/json");
    }
}
