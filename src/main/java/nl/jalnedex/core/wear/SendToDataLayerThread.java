/*
 * Writes one DataMap to the Wearable data layer under a given path on its own thread, because the
 * put waits for its result. Each instance sends once when started, and a failed put is only
 * logged.
 */
package nl.jalnedex.core.wear;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

public class SendToDataLayerThread extends Thread {
	private String mPath;
	private final DataMap mDataMap;
	private final GoogleApiClient mGoogleClient;

	// Constructor for sending data objects to the data layer
	public SendToDataLayerThread(String path, DataMap data, GoogleApiClient googleApiClient) {

	    mPath = path;
	    mDataMap = data;
	    mGoogleClient = googleApiClient;
	}

	@Override
	public void run() {
	    // The request path becomes the data item's path, and putAll copies the given entries into
	    // the request's map.
	    PutDataMapRequest putDMR = PutDataMapRequest.create(mPath);
	    putDMR.getDataMap().putAll(mDataMap);
	    PutDataRequest request = putDMR.asPutDataRequest();
	    // await blocks this thread for at most 2 seconds, and a timeout comes back as a
	    // non-success status.
	    DataApi.DataItemResult result = Wearable.DataApi.putDataItem(mGoogleClient, request)
	            .await(2, TimeUnit.SECONDS);
	    if (!result.getStatus().isSuccess()) {
	        Log.i("SendToDAtaLayerThread", "ERROR: failed to send DataMap");
	    }
	}
}
