/*
 * Process-wide holder for the backend API's Retrofit service proxies. init builds one RestAdapter
 * for https plus the api_host string resource. The adapter uses a caching HTTP client, a Gson
 * converter with ISODateSerializer for dates and the shared request interceptor, and init then
 * creates one proxy per service interface. init must run before any static getter, because the
 * getters read the instance field directly.
 */
package nl.jalnedex.core.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.content.pm.ApplicationInfo;

import java.util.Date;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.api.service.AccountService;
import nl.jalnedex.core.api.service.ActivityService;
import nl.jalnedex.core.api.service.GeneralService;
import nl.jalnedex.core.api.service.HardloopSpelService;
import nl.jalnedex.core.api.service.InAppService;
import nl.sybelix.common.api.CacheHttpClient;
import nl.sybelix.common.api.ISODateSerializer;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

public class RetrofitApiClient {

    private static RetrofitApiClient instance;

    private AccountService mAccountService;
    private HardloopSpelService mHardloopSpelService;
    private ActivityService mActivityService;
    private GeneralService mGeneralService;
    private InAppService mInAppService;

    private RetrofitApiClient(BaseApplication app) {

        // ISODateSerializer is registered for java.util.Date, so every Date field in request and
        // response bodies goes through it.
        Gson mmtGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISODateSerializer())
                .create();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://" + app.getString(R.string.api_host))
                .setClient(new CacheHttpClient(app))
                .setLogLevel((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setLog(new AndroidLog("restAdapter"))
                .setConverter(new GsonConverter(mmtGson))
                .setRequestInterceptor(new GeneralRequestInterceptor(app))
                .build();

        mAccountService = restAdapter.create(AccountService.class);
        mGeneralService = restAdapter.create(GeneralService.class);
        mActivityService = restAdapter.create(ActivityService.class);
        mHardloopSpelService = restAdapter.create(HardloopSpelService.class);
        mInAppService = restAdapter.create(InAppService.class);
    }

    /**
     * Each call replaces the instance with a newly built client. synchronized guards only this
     * method.
     */
    public synchronized static void init(BaseApplication app) {
        instance = new RetrofitApiClient(app);
    }

    public static RetrofitApiClient getInstance() {
        return instance;
    }

    /**
     * The static getters dereference instance, so calling one before init throws
     * NullPointerException.
     */
    public static AccountService getAccountService() {
        return instance.mAccountService;
    }

    public static HardloopSpelService getHardloopSpelService() {
        return instance.mHardloopSpelService;
    }

    public static GeneralService getGeneralService() { return instance.mGeneralService; }

    public static ActivityService getActivityService() { return instance.mActivityService; }
}
