/*
 * Builds one process-wide Retrofit proxy for the training-plan API and hands it out statically.
 * init creates a Gson converter that maps Date through ISODateSerializer. It then builds a
 * RestAdapter that sends HTTPS requests to the provider's endpoint through CacheHttpClient, with
 * TrainingPlanRequestInterceptor adding query parameters to each call. init must run before
 * getTrainingService, which otherwise dereferences a null instance, and a later init replaces the
 * instance.
 */
package com.sybelix.trainingplans.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import java.util.Date;

import nl.sybelix.common.api.CacheHttpClient;
import nl.sybelix.common.api.ISODateSerializer;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

public class TrainingPlanApiClient {

    /**
     * Assigned only in the synchronized init; getTrainingService reads it without synchronization.
     */
    private static TrainingPlanApiClient instance;

    private TrainingService mTrainingService;

    private TrainingPlanApiClient(Context context, TrainingPlanConfigProvider configProvider) {
        Gson moderngGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();
        RestAdapter restAdapterModern = new RestAdapter.Builder()
                .setEndpoint("https://" + configProvider.getApiEndpoint())
                .setClient(new CacheHttpClient(context))
                .setLogLevel((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setLog(new AndroidLog("TRAINING_ADAPTER"))
                .setConverter(new GsonConverter(moderngGson))
                .setRequestInterceptor(new TrainingPlanRequestInterceptor(configProvider))
                .build();
        this.mTrainingService = restAdapterModern.create(TrainingService.class);
    }

    public static synchronized void init(Context context, TrainingPlanConfigProvider app) {
        instance = new TrainingPlanApiClient(context, app);
    }

    public static TrainingService getTrainingService() {
        return instance.mTrainingService;
    }

}
