/*
 * Declares general Retrofit endpoints such as Weersinformatie, the kaart lookups, an interval
 * training save and the crash report LogException. All methods except LogException are
 * asynchronous and answer through their callback. LogException is synchronous, so in Retrofit 1 it
 * throws a RetrofitError on a network or HTTP failure instead of returning. Several GETs send a
 * request Cache-Control max-age, which lets a cache that honours it answer from a stored response.
 */
package nl.jalnedex.core.api.service;

import java.util.List;

import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.ExceptionModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.KaartModel;
import nl.sybelix.common.api.models.OefeningSamenvatting;
import nl.sybelix.common.api.models.WeersinformatieModel;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface GeneralService {
    /**
     * max-age=7200 accepts a cached answer up to 2 hours old. The 172800 headers below allow 48
     * hours, and 14400 allows 4 hours.
     */
    @GET("/android/Weersinformatie")
    @Headers("Cache-Control: max-age=7200")
    void GetWeersinformatie(@Query("latitude") Double latitude, @Query("longitude") Double longitude, CancelableCallback<WeersinformatieModel> callback);

    @GET("/android/kaartgegevens?v=5")
    @Headers("Cache-Control: max-age=172800")
    void GetKaartGegevensNew(@Query("filterMarkerType") int filterMarkerType, CancelableCallback<Object> callback);

    @GET("/android/kaartmarkerinfo?v=5")
    @Headers("Cache-Control: max-age=172800")
    void GetKaartMarkerInfo(@Query("markerType") int markerType, @Query("markerId") int markerId, CancelableCallback<Object> callback);

    @GET("/android/kaartsamenvatting?v=5")
    @Headers("Cache-Control: max-age=172800")
    void GetKaartSamenvatting(CancelableCallback<Object> callback);

    @GET("/android/groepgegevens")
    @Headers("Cache-Control: max-age=172800")
    void GetGroepGegevens(CancelableCallback<KaartModel> callback);

    /**
     * Uses the same path as GetKaartGegevensNew, but with v=2 and an aantalDagenVooruit query, and
     * it parses into KaartModel instead of Object.
     */
    @GET("/android/kaartgegevens?v=2")
    @Headers("Cache-Control: max-age=7200")
    void GetKaartGegevens(@Query("aantalDagenVooruit") int aantalDagenVooruit, CancelableCallback<KaartModel> callback);

    @GET("/android/winkelgegevens")
    @Headers("Cache-Control: max-age=172800")
    void GetWinkelGegevens(CancelableCallback<KaartModel> callback);

    @GET("/android/KwaliteitStatus")
    void GetKwaliteitStatus(@Query("latitude") Double latitude, @Query("longitude") Double longitude, CancelableCallback<Object> callback);

    @GET("/android/apptopad")
    @Headers("Cache-Control: max-age=14400")
    void GetAppAdModel(CancelableCallback<Object> callback);

    /**
     * The name goes in the URL query and the exercise list is serialized into the POST body.
     */
    @POST("/android/IntervaltrainingToevoegen")
    void IntervaltrainingOpslaan(@Query("naam") String naam, @Body List<OefeningSamenvatting> oefeningen, CancelableCallback<GenericModel> callback);

    /**
     * Used by DefaultExceptionHandler to report crashes. It has no cache header, so each report is
     * sent. It runs on the calling thread and returns the answer, so the report is out before the
     * handler goes on.
     */
    @POST("/android/logexception")
    GenericModel LogException(@Body ExceptionModel model);
}
