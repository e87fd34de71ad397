/*
 * Declares asynchronous Retrofit endpoints under /json for a live session (start, update, pause,
 * stop), plus one that loads the user's live track and one that posts an ActivitySaveModel; each
 * answer arrives through the CancelableCallback.
 */
package nl.jalnedex.core.api.service;

import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.ActivitySaveModel;
import nl.sybelix.common.api.models.LiveModel;
import nl.sybelix.common.api.models.TijdOpslaanModel;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ActivityService {
    /**
     * The argument is named paparcoursId but is sent as parcoursId.
     */
    @GET("/json/livestart")
    void LiveStart(@Query("parcoursId") Integer paparcoursId, CancelableCallback<LiveModel> callback);

    @GET("/json/livestop")
    void LiveStop(CancelableCallback<LiveModel> callback);

    /**
     * Each call carries one sample as URL query parameters on a GET. The primitives are always
     * sent, and the nullable id is left out when it is null.
     */
    @GET("/json/live")
    void LiveUpdate(@Query("time") long time, @Query("dist") int dist, @Query("speed") double speed, @Query("lat") double lat, @Query("lon") double lon, @Query("alt") double alt, @Query("acc") int acc, @Query("id") Integer id, CancelableCallback<LiveModel> callback);

    @GET("/json/livepause")
    void LivePause(CancelableCallback<LiveModel> callback);

    @GET("/android/GetMijnLiveTrack")
    void LiveTrackLaden(CancelableCallback<LiveModel> callback);

    @POST("/android/tijdopslaan?v=3")
    void TijdOpslaan(@Body ActivitySaveModel params, CancelableCallback<TijdOpslaanModel> callback);
}
