/*
 * Adds query parameters to every request sent by both REST adapters. The user guid goes in only
 * when the user is logged in, and the API key always goes in. The device id, event id and LCID go
 * in only while the application can still be reached. The application is held weakly, so once it
 * is collected only the key is added.
 */
package nl.jalnedex.mmt.api;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;

import retrofit.RequestInterceptor;

public class MmtRequestInterceptor  implements RequestInterceptor {
	
	private WeakReference<MmtApplication> weakReference = null;
	
	public MmtRequestInterceptor(MmtApplication baseApplication) { this.weakReference = new WeakReference<MmtApplication>(baseApplication);}
	
	@Override
	public void intercept(RequestFacade request) {
	    // The reference may already be cleared, so later steps check for null.
	    final MmtApplication app = this.weakReference.get();
	    if (app != null && app.isLoggedIn())
			request.addQueryParam("userguid", app.getUserGuid());

		request.addQueryParam("key", "YOUR_API_KEY");

	    if (app != null) {
			request.addQueryParam("uniqueDeviceId", app.getDeviceGuid());
			request.addQueryParam("eventId", app.getEventId().toString());
			
			int[] lcidArray = app.getResources().getIntArray(R.array.languages_lcid);
			String[] shortCodeArray = app.getResources().getStringArray(R.array.languages_values);
			List<String> shortCodeList = Arrays.asList(shortCodeArray);
			
			// This needs the two resource arrays to be parallel and the current language to be in
			// languages_values. If it is missing, indexOf gives -1, and indexing lcidArray with it
			// throws ArrayIndexOutOfBoundsException.
			int i = shortCodeList.indexOf(app.getSettings().getLocale().getLanguage());
			Log.d("LCID", "Index is " + i);
			int value = lcidArray[i];
			Log.d("LCID", "LCID = " + value);
			request.addQueryParam("lcid", Integer.toString(value));
	    }
	}
}
