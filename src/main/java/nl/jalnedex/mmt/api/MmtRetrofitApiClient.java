/*
 * Builds a process-wide singleton holding two Retrofit services: one on the host from the api_host
 * resource and one on a fixed live host. Both adapters share a Gson that reads and writes ISO
 * dates, and each gets its own CacheHttpClient and MmtRequestInterceptor. Logging is FULL only in
 * debuggable builds. init must run before either getter. Calling it again replaces the instance,
 * but services fetched earlier keep their old adapters.
 */
package nl.jalnedex.mmt.api;

import android.content.pm.ApplicationInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.api.CacheHttpClient;
import nl.sybelix.common.api.ISODateSerializer;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

public class MmtRetrofitApiClient {
	private EventInfoService mEventInfoService;
	private EventLiveService mEventLiveService;

	/**
	 * It is written inside the synchronized init but read without locking by the getters.
	 */
	private static MmtRetrofitApiClient instance;

	private MmtRetrofitApiClient(MmtApplication app) {
		     // Make sure we respect the ISO date / time format of the MMT API.
			 Gson mmtGson = new GsonBuilder().registerTypeAdapter(Date.class, new ISODateSerializer())
			                           .create();
			 
			// Initialize our classical REST API adapter.
			 RestAdapter mmtRestAdapter = new RestAdapter.Builder().setEndpoint("https://" + app.getString(R.string.api_host))
			    	.setClient(new CacheHttpClient(app))
			    	.setLogLevel((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
			    	.setLog(new AndroidLog("REST_ADAPTER"))
					.setConverter(new GsonConverter(mmtGson))
			    	.setRequestInterceptor(new MmtRequestInterceptor(app))
			    	.build();
			
			 // create returns a proxy that turns each annotated method of the interface into an
			 // HTTP call.
			 mEventInfoService = mmtRestAdapter.create(EventInfoService.class);  
			  
			// Initialize our LIVE API adapter.
			 RestAdapter liveRestAdapter = new RestAdapter.Builder().setEndpoint("https://" + "live-api.racetiming.example")
						    	.setClient(new CacheHttpClient(app))
						    	.setLogLevel((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
						    	.setLog(new AndroidLog("LIVE_ADAPTER"))
								.setConverter(new GsonConverter(mmtGson))
						    	.setRequestInterceptor(new MmtRequestInterceptor(app))
						    	.build();
		
				 mEventLiveService = liveRestAdapter.create(EventLiveService.class);
	}
	
	/**
	 * Each call builds fresh adapters; it is synchronized so concurrent inits do not interleave.
	 */
	public static synchronized void init(MmtApplication app) {
		instance = new MmtRetrofitApiClient(app);
	}
	
	/**
	 * This throws NullPointerException if init has not run yet.
	 */
	public static EventLiveService getLiveService() {
		return instance.mEventLiveService;
	}
	
	public static EventInfoService getEventInfoService() {
		return instance.mEventInfoService;
	}
	
}
