/*
 * Loads the event configuration and answers feature and timing questions from it. On first access,
 * a model is read synchronously from the app's cache directory, or from bundled assets when no
 * cached copy exists, and is posted on the default EventBus. If the network is up, a server
 * refresh is scheduled on a Handler five seconds later, and its result replaces the model and is
 * posted again. All queries resolve through getEventConfigurationModel, which picks the sub-event
 * matching the current event id in multi-event apps.
 */
package nl.jalnedex.mmt;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import nl.jalnedex.core.api.models.EventConfigurationModel;
import nl.jalnedex.mmt.api.MmtRetrofitApiClient;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.util.StringUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventAppConfigManager {
	private final MmtApplication	mApp;

	/**
	 * Top-level model shared by every query, set by cache or asset loading and by the server
	 * refresh; null until the first load.
	 */
	private EventConfigurationModel	mEventConfigurationModel;

	public EventAppConfigManager(MmtApplication app) {
		mApp = app;
	}

	/**
	 * Loads lazily when the model, its Tiles or its Configuration is missing. For a multi-event
	 * app with a nonzero current event id, it scans SubEvents for a matching Configuration.Id, and
	 * the last match wins since the loop does not stop. Otherwise it falls back to the top-level
	 * model.
	 */
	@NonNull
	public EventConfigurationModel getEventConfigurationModel() {
		if(mEventConfigurationModel==null||mEventConfigurationModel.Tiles==null
			||mEventConfigurationModel.Configuration==null) {
			getConfigFromApi();
		}

		EventConfigurationModel returnValue = null;

		if(mEventConfigurationModel.Configuration.IsMultiEventApp) {
			if(mApp.getSettings().getCurrentEventId()!=0) {
				for(EventConfigurationModel subEvent : mEventConfigurationModel.SubEvents) {
					if(subEvent.Configuration.Id==mApp.getSettings().getCurrentEventId()) {
						returnValue = subEvent;
					}
				}
			}
		}

		if(returnValue==null) {
			returnValue = mEventConfigurationModel;
		}

		return returnValue;
	}

	/**
	 * Returns the top-level model even when a sub-event is selected, loading it under the same
	 * conditions as getEventConfigurationModel.
	 */
	public EventConfigurationModel getParentModel() {
		if(mEventConfigurationModel==null||mEventConfigurationModel.Tiles==null
			||mEventConfigurationModel.Configuration==null) {
			getConfigFromApi();
		}
		return mEventConfigurationModel;
	}

	/**
	 * Created at field initialisation, so it posts to the Looper of the thread that constructs
	 * this manager.
	 */
	private final Handler	mHandler							= new Handler();

	/**
	 * Reads only local sources, synchronously, before returning; the server request is just
	 * scheduled, and only when CacheManager reports a network.
	 */
	private void getConfigFromApi() {
		EventConfigurationModel model = tryLoadModelFromCache();
		if (model == null) {
			Log.i("", "No cached model found, loading assets version.");
			model = getConfigFromAssets();
		} else {
			Log.i("", "Model loaded from cache.");
		}

		postConfigModelToBus(model);

		if (CacheManager.isNetworkAvailable(mApp.getBaseContext())) {
			mHandler.postDelayed(mDelayedGetConfigRunnable, 5000);
		}
	}

	/**
	 * Stores and posts a model when none is held or its LastModifiedUtc is later, e.g. 11:00
	 * against 10:00. A model with a Configuration stamped at or before the current one, e.g.
	 * 09:00, still replaces the field but is not posted.
	 */
	private void postConfigModelToBus(EventConfigurationModel model) {
		if (model != null && (mEventConfigurationModel == null || mEventConfigurationModel.Configuration == null
			|| model.Configuration != null && model.Configuration.LastModifiedUtc
			.after(mEventConfigurationModel.Configuration.LastModifiedUtc))) {
			Log.i("", "Config model loaded.");
			mEventConfigurationModel = model;
			EventBus.getDefault().post(mEventConfigurationModel);

		} else if (model != null && model.Configuration != null
			&& !model.Configuration.LastModifiedUtc.after(mEventConfigurationModel.Configuration.LastModifiedUtc)) {
			Log.i("", "Config model loaded, but not newer than the one we already have.");
			mEventConfigurationModel = model;

		} else {
			Log.e("", "EventConfigModel is null. This should not happen.");
		}
	}

	private EventConfigurationModel tryLoadModelFromCache() {
		// The cache file sits in the cache directory, named event_configuration_ followed by the
		// config_event_id resource integer.
		return CacheManager.getResultFromFile(
			new File(mApp.getBaseContext().getCacheDir(), "event_configuration_" + mApp.getResources()
				.getInteger(R.integer.config_event_id)), Integer.MAX_VALUE, mApp.getBaseContext(),
			EventConfigurationModel.class);
	}

	@Nullable
	private EventConfigurationModel getConfigFromAssets() {

		EventConfigurationModel model = null;

		// If the asset cannot be opened, null is returned.
		try {
			// The asset path mirrors the cache file name under jsoncache/.
			model =
				CacheManager.readFromJson(
					mApp.getAssets().open(
						"jsoncache/event_configuration_"
							+ mApp.getResources().getInteger(R.integer.config_event_id)),
					EventConfigurationModel.class);

		} catch (IOException e) {
			Log.d("", e.getMessage());
		}
		if (model != null) {
			Log.i("", "Config loaded from assets.");
		} else {
			Log.e("", "No config in assets.");
			model = null;
		}

		return model;
	}

	private final Runnable	mDelayedGetConfigRunnable	= new Runnable() {
															@Override
															public void run() {
																getConfigFromServerToStoreInCache();
															}
														};

	/**
	 * On success the response replaces the model and is posted without the LastModifiedUtc check;
	 * on failure only a log entry is written and the current model stays.
	 */
	private void getConfigFromServerToStoreInCache() {
		Log.i("", "Getting new config from server to store in cache.");

		MmtRetrofitApiClient.getEventInfoService().refreshEventConfig(
			mApp.getResources().getInteger(R.integer.config_event_id),
			new CancelableCallback<EventConfigurationModel>() {
				@Override
				public void onSuccess(final EventConfigurationModel eventConfigurationModel, final Response retrofitResponse) {
					mEventConfigurationModel = eventConfigurationModel;
					EventBus.getDefault().post(mEventConfigurationModel);
					Log.i("", "Refreshing complete, new cache saved.");
				}

				@Override
				public void onFailure(RetrofitError error) {
					if (error != null) {
						Log.e("CONFIG", error.toString(), error);
					}
				}
			});
	}

	/**
	 * Each feature query goes through getEventConfigurationModel, so it reflects the selected
	 * sub-event and may trigger the first load.
	 */
	public boolean featureHasTrainingPlansEnabled() {
		return getEventConfigurationModel().Configuration.FeatureTrainingPlansEnabled;
	}

	public boolean featureHasActivityEnabled() {
		return getEventConfigurationModel().Configuration.FeatureActivityTrackingEnabled;
	}

	public boolean featurePersonalPhotosEnabled() {
		return getEventConfigurationModel().Configuration.FeaturePersonalPhotosEnabled;
	}

	public boolean featurePersonalVideosEnabled() {
		return getEventConfigurationModel().Configuration.FeaturePersonalVideosEnabled;
	}

	/**
	 * True only strictly inside the window: after LiveTrackingAvailableFromUtc and before
	 * LiveTrackingAvailableTillUtc.
	 */
	public boolean isLiveTrackingCurrentlyAvailable() {
		return getEventConfigurationModel().Configuration != null
			&& new Date().after(getEventConfigurationModel().Configuration.LiveTrackingAvailableFromUtc)
			&& new Date().before(getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc);
	}

	public boolean socialSharingEnabled() {
		return getEventConfigurationModel().Configuration.FeatureSocialSharingEnabled;
	}

	/**
	 * Apart from event 1147, the leaderboard needs FeatureLeaderboardEnabled and is hidden once
	 * showResults turns true, so it is shown up to the end of live tracking.
	 */
	public boolean showLeaderboards() {
		// event 1147 always shows the leaderboard
		boolean alwaysShowLeaderBoard = getEventConfigurationModel().Configuration.Id == 1147;
		return alwaysShowLeaderBoard || (getEventConfigurationModel().Configuration.FeatureLeaderboardEnabled
			&& !showResults());
	}

	/**
	 * Apart from event 1147, results appear only after LiveTrackingAvailableTillUtc, and only if
	 * FeatureEventResultsEnabled is set or ResultsUrl is non-empty.
	 */
	public boolean showResults() {
		boolean alwaysShowResults = getEventConfigurationModel().Configuration.Id == 1147;
		return (
			alwaysShowResults || (
				(new Date().after(getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc))
					&& (getEventConfigurationModel().Configuration.FeatureEventResultsEnabled
						|| StringUtil.isNotNullOrEmpty(getEventConfigurationModel().Configuration.ResultsUrl))));
	}

}
