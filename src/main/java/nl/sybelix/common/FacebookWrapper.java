/*
 * Wraps Facebook login, logout and link sharing behind a lazily created singleton. Login and share
 * callbacks are all registered on one CallbackManager, created by whichever of registerCallback or
 * showShareDialog runs first. Results reach these callbacks only when the hosting activity
 * forwards its onActivityResult to this wrapper. Each login call registers its callback before
 * starting, so the callback is in place when the result comes back.
 */
package nl.sybelix.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.List;

public class FacebookWrapper {
    private static String TAG = "FacebookWrapper";

    private static FacebookWrapper instance;
    public static String EXTRA_FACEBOOK_SIGNED_UP = "EXTRA_FACEBOOK_SIGNED_UP";
    public static String EXTRA_FACEBOOK_LOGGED_IN = "EXTRA_FACEBOOK_LOGGED_IN";

    /**
     * Creates the shared instance on the first call; the second null check inside the lock keeps
     * two racing first calls from each creating one.
     */
    public static FacebookWrapper getInstance(){
        if (instance == null){
            synchronized (FacebookWrapper.class){
                if (instance == null){
                    instance = new FacebookWrapper();
                }
            }
        }
        return instance;
    }

    /**
     * Login asks for email and public profile with read permissions, and for publishing actions
     * with publish permissions.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList(
            "email", "public_profile");

    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList(
            "publish_actions");

    /**
     * Shared by every login and share callback; null until the first registration or share dialog.
     */
    private CallbackManager mCallbackManager;

    public void logInWithReadPermissions(Activity activity, FacebookCallback<LoginResult> callback) {
        registerCallback(callback);
        Log.d(TAG, "logInWithReadPermissions");
        // With a null activity the callback is still registered, but no login flow starts.
        if (activity != null)
            LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
    }

    public void logInWithPublishPermissions(Activity activity, FacebookCallback<LoginResult> callback) {
        registerCallback(callback);
        Log.d(TAG, "logInWithPublishPermissions");
        if (activity != null)
            LoginManager.getInstance().logInWithPublishPermissions(activity, PUBLISH_PERMISSIONS);
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        Log.d(TAG, "registerCallback");
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
        LoginManager.getInstance().registerCallback(mCallbackManager, callback);
    }

    public void showShareDialog(Activity activity, FacebookCallback<Sharer.Result> shareCallback, String title, String description, String toShareURL) {
        // The share callback is registered before canShow is checked; when link content cannot be
        // shown, no dialog appears.
        if (mCallbackManager == null) mCallbackManager = CallbackManager.Factory.create();
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(mCallbackManager, shareCallback);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse(toShareURL))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    public void logout(){
        Log.d(TAG, "logout");
        LoginManager.getInstance().logOut();
    }

    /**
     * Results that arrive before any CallbackManager exists are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
