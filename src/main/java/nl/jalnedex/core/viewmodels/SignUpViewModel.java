/*
 * Backs a sign-up form with bindable name, email, password, newsletter and terms fields, and a
 * command that registers the account through the account service. doSignUp validates the fields in
 * a fixed order, taking its messages from the login view model's code table. It then shows a
 * progress dialog that cannot be cancelled and sends the trimmed email, password, name and
 * newsletter choice. Results go to the LoginListener given to setLoginListener. A success first
 * stores the user identifiers and name on the application object. A failure first shows an error
 * dialog. Both callbacks call the listener directly, so it must be set before a reply arrives.
 */
package nl.jalnedex.core.viewmodels;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.bindroid.trackable.TrackableBoolean;
import com.bindroid.trackable.TrackableField;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.jalnedex.bindroid.commands.Command;
import nl.jalnedex.core.R;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.interfaces.LoginListener;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignUpViewModel extends BaseViewModel {

	private String apiController = "android";

	public final static String NameProperty = "Name";
	public final static String PasswordProperty = "Password";
	public final static String EmailProperty = "Email";
	public final static String NewsletterProperty = "Newsletter";
	public final static String TermsAndConditionsProperty = "TermsAndConditions";
	public final static String ValidationMessageProperty = "ValidationMessage";

	private TrackableField<String> mName = new TrackableField<String>();
	private TrackableField<String> mPassword = new TrackableField<String>();
	private TrackableField<String> mEmail = new TrackableField<String>();
	private TrackableBoolean mNewsletter = new TrackableBoolean();
	private TrackableBoolean mTermsAndConditions = new TrackableBoolean();
	private TrackableField<String> mValidationMessage = new TrackableField<String>();

	private Command mSignUpCommand;

	public String getName() {
		return mName.get();
	}

	public void setName(String value) {
		mName.set(value);
	}

	public String getPassword() {
		return mPassword.get();
	}

	public void setPassword(String value) {
		mPassword.set(value);
	}

	public String getEmail() {
		return mEmail.get();
	}

	public void setEmail(String value) {
		mEmail.set(value);
	}

	public boolean getNewsletter() {
		return mNewsletter.get();
	}

	public void setNewsletter(boolean value) {
		mNewsletter.set(value);
	}

	public boolean getTermsAndConditions() {
		return mTermsAndConditions.get();
	}

	public void setTermsAndConditions(boolean value) {
		mTermsAndConditions.set(value);
	}

	public String getValidationMessage() {
		return mValidationMessage.get();
	}

	public void setValidationMessage(String value) {
		mValidationMessage.set(value);
	}

	public SignUpViewModel() {
	}

	public SignUpViewModel(String apiController) {
		this.apiController = apiController;
	}

	public void setApiController(String apiController) {
		this.apiController = apiController;
	}

	/**
	 * The command is created once and reused, so the same instance is returned to every binding.
	 */
	public Command getSignUpCommand() {
		if (mSignUpCommand != null) {
			return mSignUpCommand;
		}

		mSignUpCommand = new Command() {

			@Override
			public boolean Invoke(View view, Object... parameters) {
				return doSignUp();
			}
		};

		return mSignUpCommand;
	}

	/**
	 * @return true when sign up was done, not necessarily successful.
	 */
	private boolean doSignUp() {

		// Check auth details
		if (getName() == null || getName().length() == 0) {
			// Checks run in order: name, email presence, password presence, password length, then
			// email format. Only the first failing rule's message is shown, so an empty name
			// combined with a bad email reports code 5.
			setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext,
					5));
			return false;
		} else if (getEmail() == null || getEmail().length() == 0) {
			setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext,
					6));
			return false;
		} else if (getPassword() == null || getPassword().length() == 0) {
			setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext,
					7));
			return false;
		} else if (getPassword().length() < 4) {
			setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext,
					10));
			return false;
		}

		// Check for valid email
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(getEmail().trim());
		if (!m.matches()) {
			setValidationMessage(LoginViewModel.getValidationMessageForErrorType(mContext,
					6));
			return false;
		}

		// Start Progress Dialog
		final ProgressDialog mProgressDialog = new ProgressDialog(mContext);
		// The dialog cannot be dismissed by back or an outside touch, so it stays until a callback
		// dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.onboarding_mmt_sign_up_in_dialog));
		mProgressDialog.setTitle(getString(R.string.onboarding_sign_up));
		mProgressDialog.show();

		// Values are captured at submission, so later edits to the fields change neither the
		// request nor the name stored on success.
		final String password = getPassword();
		final String fullName = getName();
		final String emailAddress = getEmail().trim();
		final Boolean nieuwsbrief = getNewsletter();
		final Boolean doNotCreateDuplicate = false;

		RetrofitApiClient
				.getAccountService()
				.Aanmelden(
						emailAddress,
						password,
						fullName,
						nieuwsbrief,
						doNotCreateDuplicate,
						new CancelableCallback<LoginModel>() {
							@Override
							public void onSuccess(LoginModel loginModel,
									Response arg1) {
								// When mContext is null the reply is dropped without dismissing
								// the dialog or calling the listener.
								if (mContext == null) return;

								mProgressDialog.dismiss();

								if (loginModel.IsOk) {
									mApp.setUserGuid(loginModel.UserGuid);
									mApp.setUserName(loginModel.UserName);
									// The entered full name is stored alongside the UserName
									// returned by the server.
									mApp.setUserNaam(fullName);
									mLoginListener
											.onLoginSuccess(loginModel.IsNewUser);
								} else {
									// The server's ErrorMessage is shown; when it is null,
									// showErrorDialog falls back to its generic string. The
									// listener receives 0 both for a rejection and for a transport
									// failure.
									showErrorDialog(loginModel.ErrorMessage);
									mLoginListener
											.onLoginFailed(0);
								}

							}

							@Override
							public void onFailure(RetrofitError arg0) {
								if (mContext == null) return;

								mProgressDialog.dismiss();
								showErrorDialog(null);
								mLoginListener.onLoginFailed(0);
							}
						});

		// Reached only when every check passes and the request has started; every validation
		// failure returns false.
		return true;
	}

	private void showErrorDialog(String message) {

		// Needs a non-null mContext; both callers return early when it is null.
		AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
		alertDialog.setTitle(getString(R.string.onboarding_sign_up));
		alertDialog
				.setMessage(message == null ? getString(R.string.onboarding_log_in_error_dialog_wrong)
						: message);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	/**
	 * Receives the sign-up outcome; it is called without a null check.
	 */
	private LoginListener mLoginListener;

	public void setLoginListener(LoginListener listener) {
		mLoginListener = listener;
	}

}
