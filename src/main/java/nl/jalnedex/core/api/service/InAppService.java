/*
 * Declares asynchronous Retrofit endpoints for an in-app purchase and for two checks that answer
 * with a GenericModel. The purchase is started with a product key and completed with its
 * verification payload, data and signature.
 */
package nl.jalnedex.core.api.service;

import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.GenericModel;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface InAppService {
    @POST("/android/StartInAppPurchase")
    void StartInAppPurchase(@Query("productKey") String productKey, CancelableCallback<Object> callback);

    /**
     * All four values go in the URL query even though this is a POST with no body.
     */
    @POST("/android/CompleteInAppPurchase")
    void CompleteInAppPurchase(@Query("verificationPayload") String verificationPayload, @Query("productKey") String productKey, @Query("data") String data, @Query("signature") String signature, CancelableCallback<Object> callback);

    @GET("/android/CanStartTrainingPlan")
    void canStartTrainingPlan(CancelableCallback<GenericModel> callback);

    @GET("/android/CanStartCustomTrainingPlan")
    void CanStartCustomTrainingPlan(CancelableCallback<GenericModel> callback);
}
