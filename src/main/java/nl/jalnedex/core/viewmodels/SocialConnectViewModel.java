/*
 * Tracks whether the user's Facebook and Twitter accounts are connected, as bindable state values
 * driven by server checks and connect flows. A check sets its service to STATE_CHECKING, then to
 * STATE_VERIFIED or STATE_RETRY depending on the account service's reply or failure. The Facebook
 * connect flow logs in with publish permissions, syncs the new token with the server, then reruns
 * the Facebook check. The Twitter flow opens a browser dialog whose result marks the connection
 * verified. getInstance hands out one shared instance and records, through a weak reference, the
 * Activity these flows use.
 */
package nl.jalnedex.core.viewmodels;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.bindroid.trackable.TrackableField;
import com.bindroid.trackable.TrackableInt;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import nl.jalnedex.bindroid.commands.Command;
import nl.jalnedex.core.AccountManager;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.FacebookConnectionModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.fragments.BrowserDialogFragment;

import retrofit.RetrofitError;
import retrofit.client.Response;

import java.lang.ref.WeakReference;

public class SocialConnectViewModel extends BaseViewModel {

    private static final String TAG = SocialConnectViewModel.class.getName();

	public final static String FacebookStateProperty = "facebookState";
	public final static String FacebookAccesTokenProperty = "FacebookAccesToken";
	public final static String TwitterStateProperty = "twitterState";

	/**
	 * Values held by the two state fields.
	 */
	public final static int STATE_LOGIN = 0;
	public final static int STATE_RETRY = 1;
	public final static int STATE_CHECKING = 2;
	public final static int STATE_VERIFIED = 3;

	private TrackableInt mFacebookState = new TrackableInt();
	private TrackableInt mTwitterState = new TrackableInt();
	private TrackableField<String> mFacebookAccesToken = new TrackableField<String>();

	private Command mCheckFacebookCommand;
	private Command mCheckTwitterCommand;
	private Command mRequestFacebookPublishPermissionsCommand;
	private Command mRequestTwitterPublishPermissionsCommand;

	// Activity used by the Facebook login and the Twitter browser dialog
	private WeakReference<Activity> mParentActivity;

	/**
	 * Created on the first getInstance call; every caller shares its state fields and commands.
	 */
	private static SocialConnectViewModel instance = null;

	/**
	 * One instance for the whole process. Each call makes parentActivity the one that the Facebook
	 * login and the Twitter dialog use.
	 */
	public static SocialConnectViewModel getInstance(Activity parentActivity) {
		// The second check inside the class lock means that two threads racing through the first
		// call construct only one instance.
		if (instance == null) {
			synchronized (SocialConnectViewModel.class) {
				if (instance == null) {
					instance = new SocialConnectViewModel();
				}
			}
		}
		// Replaced on every call, so the most recently passed Activity is used. get() returns null
		// once that Activity has been collected.
		instance.mParentActivity = new WeakReference<Activity>(parentActivity);
		return instance;
	}

	public int getfacebookState() {
		return mFacebookState.get();
	}

	public void setfacebookState(int value) {
		mFacebookState.set(value);
	}

	public int gettwitterState() {
		return mTwitterState.get();
	}

	public void settwitterState(int value) {
		mTwitterState.set(value);
	}

	public String getFacebookAccesToken() {
		return mFacebookAccesToken.get();
	}

	public void setFacebookAccesToken(String value) {
		mFacebookAccesToken.set(value);
	}

	public Command getCheckFacebookCommand() {
		if (mCheckFacebookCommand != null) {
			return mCheckFacebookCommand;
		}

		mCheckFacebookCommand = new Command() {

			@Override
			public boolean Invoke(View view, Object... parameters) {
				return doCheckFacebook();
			}
		};

		return mCheckFacebookCommand;
	}

	/**
	 * Returns false at once; the result arrives later through the state and, on a server reply,
	 * the check command's listeners. The access token is stored before the state turns verified,
	 * so code that reacts to STATE_VERIFIED can read the token.
	 */
	public boolean doCheckFacebook() {
        Log.d(TAG, "doCheckFacebook");

		setfacebookState(STATE_CHECKING);

		RetrofitApiClient
				.getAccountService()
				.IsValidFacebookConnection(
						new CancelableCallback<FacebookConnectionModel>() {

							@Override
							public void onSuccess(FacebookConnectionModel model,
									Response response) {

								if (model.IsOk) {
									setFacebookAccesToken(model.AccessToken);
									setfacebookState(STATE_VERIFIED);
                                    Log.d(TAG, "Facebook STATE_VERIFIED");
								} else {
									setfacebookState(STATE_RETRY);
                                    Log.d(TAG, "Facebook STATE_RETRY");
								}
								// Fired after an OK or a not-OK reply; a transport failure only
								// sets STATE_RETRY.
								getCheckFacebookCommand().invokeListeners();
							}

							@Override
							public void onFailure(RetrofitError error) {
                                Log.d(TAG, "Facebook STATE_RETRY");
								setfacebookState(STATE_RETRY);
							}
						});

		return false;

	}

	public Command getCheckTwitterCommand() {
		if (mCheckTwitterCommand != null) {
			return mCheckTwitterCommand;
		}

		mCheckTwitterCommand = new Command() {

			@Override
			public boolean Invoke(View view, Object... parameters) {
				return doCheckTwitter();
			}
		};

		return mCheckTwitterCommand;
	}

	/**
	 * Follows the same state steps as the Facebook check, but stores no token, fires no listeners
	 * and returns true.
	 */
	public boolean doCheckTwitter() {
		settwitterState(STATE_CHECKING);

		RetrofitApiClient.getAccountService().IsValidTwitterConnection(
				new CancelableCallback<GenericModel>() {
					@Override
					public void onSuccess(GenericModel result, Response response) {
						Log.d(TAG, "Twitter verified: " + result.IsOk);

						if (result.IsOk) {
							settwitterState(STATE_VERIFIED);
						} else {
							settwitterState(STATE_RETRY);
						}
					}

					@Override
					public void onFailure(RetrofitError error) {
						settwitterState(STATE_RETRY);
					}
				});

		return true;
	}

	public Command getRequestTwitterPublishPermissionsCommand() {
		if (mRequestTwitterPublishPermissionsCommand != null) {
			return mRequestTwitterPublishPermissionsCommand;
		}

		mRequestTwitterPublishPermissionsCommand = new Command() {

			@Override
			public boolean Invoke(View view, Object... parameters) {
				return doRequestTwitterPublishPermissions();
			}
		};

		return mRequestTwitterPublishPermissionsCommand;
	}

	private boolean doRequestTwitterPublishPermissions() {

		// The application's user-credentials string and an inapp flag are appended to the connect
		// endpoint.
		final String myUrl = "https://www.sportsapp.example/twitter/starttwitterconnect"
				+ mApp.getUrlUserCredentials() + "&inapp=true";

		// Built on the weakly held Activity from the latest getInstance call.
		final BrowserDialogFragment twitterLoginDialogFragment = new BrowserDialogFragment(
				mParentActivity.get(), myUrl);

		twitterLoginDialogFragment
				.setDialogResultListener(new BrowserDialogFragment.DialogResultListener() {

					public void onDialogResult(int resultCode, String resultData) {
						// 2 signals a completed connect
						if (resultCode == 2) {
							// Any other result code changes nothing here.
							if (twitterLoginDialogFragment.isShowing()) {
								twitterLoginDialogFragment.dismiss();
							}

							settwitterState(STATE_VERIFIED);
						}
					}
				});

		try {
			// Any exception while showing the dialog is swallowed; the Twitter state is left as it
			// was and the command still returns true.
			twitterLoginDialogFragment.show();
		} catch (Exception e) {
			// Unable to attach dialog
		}

		return true;
	}

	public Command getRequestFacebookPublishPermissionsCommand() {
		if (mRequestFacebookPublishPermissionsCommand != null) {
			return mRequestFacebookPublishPermissionsCommand;
		}

		mRequestFacebookPublishPermissionsCommand = new Command() {

			@Override
			public boolean Invoke(View view, Object... parameters) {
				return doRequestFacebookPublishPermissions();
			}
		};

		return mRequestFacebookPublishPermissionsCommand;
	}

	private boolean doRequestFacebookPublishPermissions() {

		// Steps run in this order: login with publish permissions, STATE_CHECKING, token sync with
		// the server, then doCheckFacebook. A cancel, an error or a failed sync each end in
		// STATE_RETRY.
		FacebookWrapper.getInstance().logInWithPublishPermissions(
				mParentActivity.get(), new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// Change state to checking valid connection
						setfacebookState(STATE_CHECKING);

						// Sync access token with server
						AccountManager.syncPublishAccessTokenWithServer(loginResult.getAccessToken(),
								new CancelableCallback<GenericModel>() {
									@Override
									public void onSuccess(
											GenericModel result,
											Response response) {

										// A full recheck lets the server confirm the connection
										// and supply the stored access token before the state
										// becomes verified.
										doCheckFacebook();
									}

									@Override
									public void onFailure(RetrofitError error) {
										setfacebookState(SocialConnectViewModel.STATE_RETRY);
									}
								});

					}

					@Override
					public void onCancel() {
						setfacebookState(STATE_RETRY);
					}

					@Override
					public void onError(FacebookException e) {
						setfacebookState(STATE_RETRY);
					}
				});
		return true;
	}

}
