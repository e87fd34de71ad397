/*
 * Declares the training-plan HTTP endpoints as a Retrofit interface, whose implementation
 * TrainingPlanApiClient creates. Every method returns void and hands its parsed reply to the
 * CancelableCallback passed last, so callers act inside the callback rather than after the call
 * returns. The /android paths take plain query or path values. The /api/trainingplans paths post a
 * TrainingPlanOptions body that the client's Gson converter serializes, with Date fields going
 * through ISODateSerializer.
 */
package com.sybelix.trainingplans.api;

import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanOptions;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface TrainingService {

    /**
     * Called from the goal screen. A null distance is left out of the query string.
     */
    @GET("/android/trainingplans")
    void getTrainingPlan(
            @Query("type") int type,
            @Query("distance") Integer distance,
            CancelableCallback<SchemaModel> activityModelCancelableCallback);

    @GET("/android/getmijnschema")
    void getMijnSchema(CancelableCallback<SchemaDetailsModel> activityModelCancelableCallback);

    /**
     * Sends the given string as the request body, with the id as a query parameter.
     */
    @POST("/android/DeleteMijnSchema")
    void delete(@Body String jsonBody,
                @Query("SchemaUserId") int schemaId,
                CancelableCallback<GenericModel> cancellableCallback );

    @GET("/android/getinschrijvingdetails")
    void getInschrijvingDetails(
            @Query("id") Integer id,
            @Query("trainingId") Integer trainingId,
            @Query("parcoursId") Integer parcoursId,
            @Query("tijdId") Integer tijdId,
            CancelableCallback<InschrijvingModel> callback
    );

    @GET("/android/getmijntrainingen")
    void getMijnTrainingen(
            CancelableCallback<StatistiekenVoorGebruikerModel> callback);


    /**
     * Although it is named get, this is a POST: the plan id fills the {id} path segment and the
     * options travel in the body.
     */
    @POST("/api/trainingplans/schedule/{id}")
    void getSchedule(
            @Path("id") String planId,
            @Body TrainingPlanOptions options,
            CancelableCallback<TrainingPlanModel> callback);

    /**
     * Called by the detail screen's start flow, with options bound to the chosen plan id.
     */
    @POST("/api/trainingplans/save")
    void save(
            @Body TrainingPlanOptions options,
            CancelableCallback<TrainingPlanModel> callback);

    @POST("/api/trainingplans/generate")
    void submitTrainingPlan(
            @Body TrainingPlanOptions options,
            CancelableCallback<TrainingPlanModel> callback);
}
