/*
 * Declares the Retrofit calls for the event info API, each asynchronous with a void return and its
 * decoded model handed to a CancelableCallback. Most feeds come as a Get and Refresh pair on the
 * same path that differ only in the Cache-Control request header: Get allows a cached copy for a
 * set age, and Refresh sends max-age=0 or no header at all. MmtRetrofitApiClient builds this
 * interface on the api_host endpoint, so MmtRequestInterceptor adds its query parameters to every
 * call.
 */
package nl.jalnedex.mmt.api;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.core.api.models.EventRacesModel;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.Event.EventMediaModel;
import nl.sybelix.common.api.models.Event.EventNewsModel;

import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Path;

public interface EventInfoService {

	
	/**
	 * The callback is typed Object, so the Gson converter has no specific model to map the JSON
	 * onto.
	 */
	@GET("/event/AppSetup/{id}")
	void getEventAppSetupModel(@Path("id") int eventId, final CancelableCallback<Object> callback);

	@GET("/event/notifications/{eventId}")
	@Headers("Cache-Control:max-age=0")
	void getEventNotifications(@Path("eventId") int eventId,final CancelableCallback<EventNewsModel> callback);

	@GET("/event/configuration/{eventId}")
	@Headers("Cache-Control:max-age=0")
	void refreshEventConfig(@Path("eventId") int eventId,final CancelableCallback<EventConfigurationModel> callback);

	@GET("/event/races/{eventId}")
	@Headers("Cache-Control:max-age=86400")		
	void GetEventTracks(@Path("eventId") int eventId,final CancelableCallback<EventRacesModel> callback);

	// Media
	@GET("/event/videos/{id}")
	@Headers("Cache-Control:max-age=28800")
	void GetEventVideos(@Path("id") int eventId,final CancelableCallback<EventMediaModel> callback);

	@GET("/event/videos/{id}")
	@Headers("Cache-Control:max-age=0")
	void RefreshEventVideos(@Path("id") int eventId,final CancelableCallback<EventMediaModel> callback);

	@GET("/event/photos/{id}")
	@Headers("Cache-Control:max-age=28800")
	void GetEventPhotos(@Path("id") int eventId,final CancelableCallback<EventMediaModel> callback);

	@GET("/event/photos/{id}")
	@Headers("Cache-Control:max-age=0")
	void RefreshEventPhotos(@Path("id") int eventId,final CancelableCallback<EventMediaModel> callback);
	
	// News updates
	@GET("/event/newsupdates/{id}")
	@Headers("Cache-Control:max-age=28800")
	void GetEventNewsUpdates(@Path("id") int eventId,final CancelableCallback<EventNewsModel> callback);

	@GET("/event/newsupdates/{id}")
	@Headers("Cache-Control:max-age=0")
	void RefreshEventNewsUpdates(@Path("id") int eventId,final CancelableCallback<EventNewsModel> callback);
	
	// Twitter updates
	@GET("/event/twitterupdates/{id}")
	@Headers("Cache-Control:max-age=1800")
	void GetEventTwitterUpdates(@Path("id") int eventId,final CancelableCallback<EventNewsModel> callback);

	/**
	 * This call carries no Cache-Control header of its own, unlike the max-age=0 Refresh calls.
	 */
	@GET("/event/twitterupdates/{id}")
	void RefreshEventTwitterUpdates(@Path("id") int eventId,final CancelableCallback<EventNewsModel> callback);

	// Facebook updates
	@GET("/event/facebookupdates/{id}")
	@Headers("Cache-Control:max-age=1800")
	void GetEventFacebookUpdates(@Path("id") int eventId,final CancelableCallback<EventNewsModel> callback);

	@GET("/event/facebookupdates/{id}")
	void RefreshEventFacebookUpdates(@Path("id") int eventId,final CancelableCallback<EventNewsModel> callback);

	
	/**
	 * This call is the only one not under /event, and its only parameter is the callback.
	 */
	@GET("/iphone/error500")
	@Headers("Cache-Control:max-age=30")
	void getErrorForTestingOnly(final CancelableCallback<EventNewsModel> callback);
}
