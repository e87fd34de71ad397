package nl.sybelix.common;

import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class GoogleSignInWrapper {
    /**
     * Only logs the result. It stores nothing and takes no action on failure.
     */
    public static void handleSignInResult(GoogleSignInResult result) {
        //Show we have received our result, but let operator know we have not succeeded yet.
        if(result.getSignInAccount() != null)
            Log.d("Succes!","handleSignInResult:"+result.isSuccess() + " Code: " + result.getSignInAccount().getServerAuthCode());
        else
            Log.d("Error!","handleSignInResult:"+result.isSuccess() + "GetSignInAccount == null!!");

        if (result.isSuccess()) {
            Log.i("Succes!",result.getSignInAccount().getDisplayName());
        }
    }
}
