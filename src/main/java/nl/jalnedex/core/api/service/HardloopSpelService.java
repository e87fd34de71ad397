/*
 * Declares two asynchronous Retrofit lookups that both answer with a HardloopspelTegelModel: one
 * takes a latitude and longitude, the other a single hexagonId.
 */
package nl.jalnedex.core.api.service;

import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.HardloopspelTegelModel;

import retrofit.http.GET;
import retrofit.http.Query;

public interface HardloopSpelService {
    @GET("/android/HardloopspelTegelsNabij")
    void HardloopspelTegelsNabij(@Query("latitude") Double latitude, @Query("longitude") Double longitude, CancelableCallback<HardloopspelTegelModel> callback);

    @GET("/android/GetHardloopspelTegelStand")
    void GetHardloopspelTegelStand(@Query("hexagonId") int hexagonId, CancelableCallback<HardloopspelTegelModel> callback);
}
