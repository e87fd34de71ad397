/*
 * Backs a login form with bindable username, password and validation-message fields, and a login
 * command that sends the credentials to the account service. The command runs doLogin, which
 * checks both fields, shows a progress dialog and starts the request. A successful reply stores
 * the user's identifiers on the application object and fires the command's listeners. A rejected
 * reply sets a validation message, and a transport failure shows an alert.
 * getValidationMessageForErrorType is the table from status codes to localized strings, and the
 * sign-up view model uses it too.
 */
package nl.jalnedex.core.viewmodels;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.bindroid.trackable.TrackableField;

import nl.jalnedex.bindroid.commands.Command;
import nl.jalnedex.core.R;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.LoginModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginViewModel extends BaseViewModel {

	private String apiController = "android";

	/**
	 * Binding names that match the accessor suffixes, e.g. "Username" for getUsername and
	 * setUsername.
	 */
	public final static String UsernameProperty = "Username";
	public final static String PasswordProperty = "Password";
	public final static String ValidationMessageProperty = "ValidationMessage";

	/**
	 * Setting a trackable field notifies any bindings, so the form views and the validation label
	 * follow these values.
	 */
	private TrackableField<String> mUsername = new TrackableField<String>();
	private TrackableField<String> mPassword = new TrackableField<String>();
	private TrackableField<String> mValidationMessage = new TrackableField<String>();

	private Command mLoginCommand;

	public String getUsername() {
		return mUsername.get();
	}

	public void setUsername(String value) {
		mUsername.set(value);
	}

	public String getPassword() {
		return mPassword.get();
	}

	public void setPassword(String value) {
		mPassword.set(value);
	}

	public String getValidationMessage() {
		return mValidationMessage.get();
	}

	public void setValidationMessage(String value) {
		mValidationMessage.set(value);
	}

	public LoginViewModel() {
	}

	public LoginViewModel(String apiController) {
		this.apiController = apiController;
	}

	public void setApiController(String controller) {
		this.apiController = controller;
	}

	/**
	 * The command is created once and then reused, so listeners attached to it are the ones the
	 * success path fires through getLoginCommand().invokeListeners().
	 */
	public Command getLoginCommand() {
		if (mLoginCommand != null) {
			return mLoginCommand;
		}

		mLoginCommand = new Command() {

			@Override
			public boolean Invoke(View view, Object... parameters) {
				return doLogin();
			}
		};

		return mLoginCommand;
	}

	/**
	 * Returns false on every path. Validation failures return before any request is made, and a
	 * started request returns at once, with its outcome reported later through the callback.
	 * Example: username "a" with an empty password fails the second check and shows the code-7
	 * invalid-password string.
	 */
	private boolean doLogin() {

		// Check auth details
		if (getUsername() == null
				|| getUsername().length() == 0) {
			// Code 8 selects the invalid-username string in the code table.
			setValidationMessage(getValidationMessageForErrorType(mContext,
					8));
			return false;
		} else if (getPassword() == null
				|| getPassword().length() == 0) {
			setValidationMessage(getValidationMessageForErrorType(mContext,
					7));
			return false;
		}

		// Start Progress Dialog
		final ProgressDialog mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(getString(R.string.onboarding_logging_in_dialog));
		mProgressDialog.setTitle(getString(R.string.onboarding_log_in));
		mProgressDialog.show();

		RetrofitApiClient
				.getAccountService()
				.Login(getUsername(),
						getPassword(),
						new CancelableCallback<LoginModel>() {
							@Override
							public void onSuccess(LoginModel loginModel,
									Response arg1) {
								// When mContext is null the reply is dropped: the dialog is not
								// dismissed and no state changes.
								if (mContext == null) return;

								mProgressDialog.dismiss();

								// For a non-OK reply, Status goes through the code table, so an
								// unlisted status sets the validation message to null.
								if (loginModel.IsOk) {

									Log.d("MmtLoginFragment",
											"Login with mmt completed");
									mApp.setUserGuid(loginModel.UserGuid);
									mApp.setUserName(loginModel.UserName);
									// When AccountStatus is absent, the stored photo URL is left
									// as it was.
									if (loginModel.AccountStatus != null) {
										mApp.getSettings().setPasFotoUrl(
												loginModel.AccountStatus.PasfotoUrl);
									}

									// Success reaches the caller only through the command's
									// listeners, because Invoke has already returned false.
									getLoginCommand().invokeListeners();

								} else {

									setValidationMessage(getValidationMessageForErrorType(
											mContext, loginModel.Status));
								}
							}

							@Override
							public void onFailure(RetrofitError arg0) {
								// The failure is logged before the context check, so it is logged
								// even when the dialog is skipped.
								Log.d("MmtLoginFragment", "Login error");

								if (mContext == null) return;

								mProgressDialog.dismiss();
								AlertDialog alertDialog = new AlertDialog.Builder(
										mContext).create();
								alertDialog
										.setTitle(getString(
												R.string.onboarding_log_in));
								alertDialog.setMessage(getString(
										R.string.onboarding_log_in_error_dialog));
								alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								alertDialog.show();
							}
						});

		return false;
	}

	/**
	 * Codes map to strings as follows: 5 name, 6 email, 7 password, 8 username, 9 credentials, 10
	 * short password, 99 generic error. Any other code, including 0, returns null. The context is
	 * only used for the listed codes.
	 */
	public static String getValidationMessageForErrorType(Context context,
			int errorCode) {
		switch (errorCode) {
		case 7:
			return context
					.getString(R.string.onboarding_log_in_status_invalid_password);
		case 10:
			return context
					.getString(R.string.onboarding_log_in_status_short_password);
		case 8:
			return context
					.getString(R.string.onboarding_log_in_status_invalid_usernae);
		case 6:
			return context
					.getString(R.string.onboarding_log_in_status_invalid_email);
		case 5:
			return context
					.getString(R.string.onboarding_log_in_status_invalid_name);
		case 9:
			return context
					.getString(R.string.onboarding_log_in_status_invalid_credentials);
		case 99:
			return context.getString(R.string.onboarding_log_in_status_error);
		}
		return null;
	}
}
