/*
 * Syncs a Facebook token with the account server through the Retrofit account service. The
 * register path logs an analytics event and sends the token. On an accepted reply it stores the
 * returned user guid and names on the application, then reports success; a rejected reply or
 * network error reports failure. The publish path sends the token as a one-entry profile update
 * and forwards the server result unchanged.
 */
package nl.jalnedex.core;

import android.util.Log;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.api.models.UserProfileUpdate;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountManager {
    /** Koppelt het Facebook-token aan het account en slaat de ontvangen gebruikersgegevens op. */
    public static void syncFacebookAccesTokenOnRegister(final BaseApplication app, String accesToken, final CancelableCallback<LoginModel> onSyncSuccess) {
        AnalyticsWrapper.sendProfileEvent(app.getString(R.string.analytics_account_facebook_connect));
        RetrofitApiClient.getAccountService().ConnectFacebook(accesToken, new CancelableCallback<LoginModel>() {
            @Override
            public void onSuccess(LoginModel loginModel, Response response) {
                // A reply with IsOk false counts as rejection and is reported with a null error,
                // unlike network failures, which carry the RetrofitError.
                if (loginModel.IsOk) {
                    // User fields are stored before the caller's success runs, so that callback
                    // can already read them from app.
                    app.setUserGuid(loginModel.UserGuid);
                    app.setUserNaam(loginModel.Naam);
                    app.setUserName(loginModel.UserName);
                    // Passes a null Response instead of the one received.
                    onSyncSuccess.success(loginModel, null);
                } else {
                    onSyncSuccess.failure(null);
                }
            }

            @Override
            public void onFailure(RetrofitError retrofitError) {
                Log.i("AccountManager", "Error: " + retrofitError.getMessage());
                // The error is logged at info level and then handed to the caller unchanged.
                onSyncSuccess.failure(retrofitError);
            }
        });
    }

    /**
     * Stuurt het Facebook-token als profielupdate (veld 6) naar de server.
     */
    public static void syncPublishAccessTokenWithServer(final AccessToken accessToken, final CancelableCallback<GenericModel> onSyncSuccess) {
        List<UserProfileUpdate> profileUpdates = new ArrayList<UserProfileUpdate>();
        // The list holds exactly one update: field 6 with the raw token string.
        profileUpdates.add(new UserProfileUpdate(6, accessToken.getToken()));
        RetrofitApiClient.getAccountService().UpdateUserProfile(profileUpdates, new CancelableCallback<GenericModel>() {
            @Override
            public void onSuccess(GenericModel genericModel, Response response) {
                // Forwards through onSuccess and onFailure, passing the received Response along,
                // whereas the register path calls success and failure.
                onSyncSuccess.onSuccess(genericModel, response);
            }

            @Override
            public void onFailure(RetrofitError retrofitError) {
                onSyncSuccess.onFailure(retrofitError);
            }
        });
    }
}
