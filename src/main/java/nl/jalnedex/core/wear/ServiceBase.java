package nl.jalnedex.core.wear;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.List;

/**
 * Connects to the Wearable API, remembers the connected watch (node) and sends messages to it.
 */
public abstract class ServiceBase extends WearableListenerService {

	protected GoogleApiClient mGoogleApiClient;
	/**
	 * The connected node, or null while no watch is connected.
	 */
	protected String mNodeId;

	@Override
	public void onCreate() {
		super.onCreate();
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
		mGoogleApiClient.connect();

		// Queued by the client until it is connected.
		Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
			@Override
			public void onResult(NodeApi.GetConnectedNodesResult result) {
				List<Node> nodes = result.getNodes();
				if (!nodes.isEmpty())
					mNodeId = nodes.get(0).getId();
				Log.i("ServiceBase", "Connected node: " + mNodeId);
			}
		});
	}

	@Override
	public void onDestroy() {
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
		super.onDestroy();
	}

	/**
	 * Sends the message on the given path to the connected node; dropped when there is none.
	 */
	public void sendMessage(String message, String path) {
		if (mNodeId != null)
			Wearable.MessageApi.sendMessage(mGoogleApiClient, mNodeId, path, message.getBytes());
	}
}
