/*
 * Shows two call buttons for the Utrecht Marathon, a contact line and emergency services, and each
 * press does two things: it posts the alarm type and the phone's last known GPS position to a REST
 * endpoint, then opens the dialer. Location permission is checked in onCreate and requested when
 * missing. The position is read again in onRequestPermissionsResult after a grant, and once more
 * in PerformApiCall right before posting. So the value sent is always the freshest cached fix, not
 * the one read at startup. Posting is asynchronous through Retrofit, so the dialer opens without
 * waiting for the server.
 */
package nl.jalnedex.mmt.ui.cards.customcards.UtrechtMarathon;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.gson.GsonBuilder;

import java.util.Date;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.ISODateSerializer;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Contact Activity for Utrecht Marathon
 */

public class ContactActivity extends BaseActivity{

    /**
     * Last known GPS fix. It is null when the GPS provider has no cached fix. PerformApiCall
     * overwrites it on every press, so earlier assignments only matter until the first button
     * press.
     */
    private Location mLocation;
    private Button btnContactOrganisatie;
    private Button btnContactEmergencyServices;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utrecht_marathon_contact_page);
        mApp.startGpsTracking(this);

        // With permission already held, the cached fix is read now. Otherwise the request is made,
        // and onRequestPermissionsResult reads the fix once the request with code 202 comes back
        // with both location permissions granted.
        if(PermissionsManager.hasGPSPermissions(this))
        {
            mLocation = mApp.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        else
        {
            PermissionsManager.requestGPSPermissions(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Calamiteiten nummer");
        }

        btnContactOrganisatie = (Button) findViewById(R.id.activity_utrecht_marathon_contact_organisatie);
        btnContactEmergencyServices = (Button) findViewById(R.id.activity_utrecht_marathon_contact_emergency_services);

        // The organisation button passes type 2 and the emergency button passes type 1. The same
        // number is stored in ContactModel.alarm and chooses which number is dialled.
        btnContactOrganisatie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhoneCallAndPerformApiCall(2);

            }
        });

        btnContactEmergencyServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhoneCallAndPerformApiCall(1);

            }
        });

    }

    /**
     * The post is only queued before the dialer starts, so a slow or failing request never delays
     * the call. ACTION_DIAL only fills in the number; the user still has to press call.
     */
    private void startPhoneCallAndPerformApiCall(int iCallType)
    {
        PerformApiCall(iCallType);
        // Type 1 dials 112. Any other value, including 2, dials the fixed organisation number.
        if(iCallType == 1) {
            Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"));
            startActivity(call);
        }
        else
        {
            Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+31201234567"));
            startActivity(call);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both fine and coarse location must be granted. With only one of them granted, or with
        // empty arrays after a cancelled dialog, both flags stay false and mLocation keeps its old
        // value.
        if (requestCode == 202)
        {
            Log.i("Permissions", "Returned to activity");
            boolean fineAproved = false;
            boolean coarseAproved = false;
            // permissions[i] and grantResults[i] describe the same permission, so one index walks
            // both arrays.
            for (int i = 0; i < permissions.length; i++)
            {
                String permission = permissions[i];
                int result = grantResults[i];

                if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && result == PackageManager.PERMISSION_GRANTED)
                {
                    fineAproved = true;
                }
                if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && result == PackageManager.PERMISSION_GRANTED)
                {
                    coarseAproved = true;
                }
            }
            if(fineAproved && coarseAproved) {
                mLocation = mApp.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen. The item is still passed to the superclass, whatever it
        // is.
        if ( item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Retrofit interface with an asynchronous void method. The body is converted to JSON by the
     * Gson converter and posted to this path, relative to the endpoint set in PerformApiCall.
     */
    public interface APIInterface {
        @POST("/v1.0/anonymous")
        void postCallDetails(@Body ContactModel body, CancelableCallback<Object> cb);
    }

    private void PerformApiCall(int iCallType)
    {
        String BASE_URL = "https://api.24coms.com";

        // A new adapter is built on every press. Full request and response logging is turned on
        // only when the app is built debuggable; otherwise nothing is logged.
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(BASE_URL)
                .setLogLevel((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setLog(new AndroidLog("restAdapter"))
                .setConverter(new GsonConverter(new GsonBuilder()
                                .registerTypeAdapter(Date.class, new ISODateSerializer())
                                .create()
                ));

        RestAdapter restAdapter = builder.build();

        mLocation = mApp.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        ContactModel contactModel = new ContactModel();
        contactModel.alarm = iCallType;
        // Without a fix nothing is posted at all. The dialer still opens in the caller, so the
        // call works but no position is reported.
        if(mLocation != null)
        {
            contactModel.latitude = mLocation.getLatitude();
            contactModel.longitude = mLocation.getLongitude();

            APIInterface service = restAdapter.create(APIInterface.class);
            // Both outcomes are only written to the log. There is no retry, and the screen shows
            // nothing.
            service.postCallDetails(contactModel, new CancelableCallback<Object>() {
                @Override
                public void onSuccess(Object object, Response response) {
                    if(object != null)
                        Log.i("ContactActivity", object.toString());
                }

                @Override
                public void onFailure(RetrofitError error) {
                    if(error != null)
                        Log.e("ContactActivity", error.toString(), error);
                }
            });
        }
    }
}
