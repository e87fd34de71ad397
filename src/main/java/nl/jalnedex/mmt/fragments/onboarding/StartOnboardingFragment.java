/*
 * Offers the choices for starting onboarding: Facebook, e-mail sign-up, e-mail login and, on the
 * full screen, skipping straight to the main activity. One fragment serves two modes, chosen
 * through newInstance. As a screen inside the onboarding activity, it swaps in the login or
 * sign-up form through the host's FragmentListener. As a dialog, it starts the onboarding activity
 * for a result and reports back to its target fragment. Facebook login passes through
 * FacebookWrapper and then AccountManager, and its outcome arrives in the LoginListener methods
 * that this class implements itself. onAttach must run before onCreate, which builds the progress
 * dialog from the stored context, and onCreateView reads the mode before it wires any button.
 */
package nl.jalnedex.mmt.fragments.onboarding;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import nl.jalnedex.core.AccountManager;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.MainActivity;
import nl.jalnedex.mmt.activities.OnboardingActivity;
import nl.jalnedex.mmt.notifications.EventNotificationWrapper;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.FacebookWrapper;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.interfaces.LoginListener;
import nl.sybelix.common.picasso.PicassoWrapper;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Scherm met keuze om aan te melden.
 */
public class StartOnboardingFragment extends DialogFragment implements LoginListener {

    /**
     * Argument key under which newInstance stores the mode and onCreateView reads it back.
     */
    private static final String KEY_SHOW_AS_DIALOG_ARG = "show_as_dialog";

    private Context mContext;
    private FragmentListener mFragmentListener;
    private MmtApplication mApp;

    private View mProgressContainer;
    protected ProgressDialog mProgressDialog = null;

    /**
     * Stays false unless the arguments say otherwise; it is set in onCreateView, so the click
     * handlers and onLoginSuccess see the mode chosen in newInstance.
     */
    private boolean mIsShownAsDialog;

    /**
     * Use this instead of the constructor so the mode survives re-creation of the fragment, since
     * the system restores arguments but not fields.
     */
    public static StartOnboardingFragment newInstance(boolean isShownAsDialog)
    {
        Bundle args = new Bundle();
        args.putBoolean(KEY_SHOW_AS_DIALOG_ARG, isShownAsDialog);

        StartOnboardingFragment fragment = new StartOnboardingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;

        mApp = (MmtApplication) activity.getApplication();
        // super.onAttach(context) in the Context overload can also lead here; both overloads set
        // the same context, application and listener, so either order leaves the fields the same.
        if (activity != null && activity instanceof FragmentListener)
            mFragmentListener = (FragmentListener) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        AppCompatActivity  activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            mApp = (MmtApplication) activity.getApplication();
            if (activity instanceof FragmentListener)
                mFragmentListener = (FragmentListener) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having set mContext, which the fragment lifecycle runs before
        // onCreate.
        mProgressDialog = new ProgressDialog(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.onboarding_start_fragment, container, false);

        Bundle args = getArguments();
        // Without arguments, for example when the fragment is made with its constructor, the
        // fragment stays in full-screen mode.
        if (args != null)
            mIsShownAsDialog = args.getBoolean(KEY_SHOW_AS_DIALOG_ARG);

        ImageView backdrop = (ImageView) v.findViewById(R.id.sign_up_image);
        LinearLayout livetrackingIntroText = (LinearLayout) v.findViewById(R.id.onboarding_start_live_tracking_text);

        mProgressContainer = v.findViewById(R.id.onboarding_start_progress);
        TextView progressText = (TextView) v.findViewById(R.id.onboarding_start_progress_text);

        if (!mIsShownAsDialog) {

            // In full-screen mode the event photo becomes the backdrop when the configuration has
            // one, and the live-tracking intro is hidden.
            if (backdrop != null && mApp.ConfigurationFactory().getEventConfigurationModel().Configuration != null) {
                PicassoWrapper.with(mContext).load(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.MenuPhotoUrl)
                        .centerInside().fit().into(backdrop);
                backdrop.setVisibility(View.VISIBLE);
            }
            livetrackingIntroText.setVisibility(View.GONE);
            progressText.setTextColor(getResources().getColor(R.color.text_secondary_light));
        } else {
            backdrop.setVisibility(View.GONE);
            livetrackingIntroText.setVisibility(View.VISIBLE);
            // Dialog mode hides the backdrop, the continue buttons and the skip button, shows the
            // live-tracking intro and drops the title bar; getDialog() is used only in this
            // branch, where the fragment is expected to be shown as a dialog.
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            setCancelable(true);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCancelable(true);
            v.findViewById(R.id.onboarding_start_fragment_continue_buttons).setVisibility(View.GONE);
            v.findViewById(R.id.skip_log_in).setVisibility(View.GONE);
            progressText.setTextColor(getResources().getColor(R.color.text_secondary_dark));
        }

        v.findViewById(R.id.sign_up_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_signup_facebook));
                // The progress view stays visible across both the Facebook step and the server
                // step; each of the four outcomes below hides it again.
                showProgress(true);
                FacebookWrapper.getInstance().logInWithReadPermissions(getActivity(), new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The Facebook access token is exchanged with the server, and IsNewUser in
                        // the reply decides in onLoginSuccess between the welcome screen and the
                        // main screen.
                        AccountManager.syncFacebookAccesTokenOnRegister(mApp, loginResult.getAccessToken().getToken(), new CancelableCallback<LoginModel>() {
                            @Override
                            public void onSuccess(LoginModel loginModel, Response response) {
                                showProgress(false);
                                onLoginSuccess(loginModel.IsNewUser);
                            }

                            @Override
                            public void onFailure(RetrofitError error) {
                                showProgress(false);
                                // Status 0 makes onLoginFailed only close the progress dialog,
                                // without showing the error message.
                                onLoginFailed(0);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        showProgress(false);
                        onLoginFailed(0);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        showProgress(false);
                        onLoginFailed(0);
                    }
                });
            }
        });
        v.findViewById(R.id.sign_up_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In dialog mode the onboarding activity is started with an extra that opens
                // registration, and its result comes back to onActivityResult under request code
                // 13124; otherwise the host swaps the sign-up form into the onboarding container.
                if (mIsShownAsDialog) {
                    Intent intent = new Intent(mContext, OnboardingActivity.class);
                    intent.putExtra("start_register", true);
                    startActivityForResult(intent, 13124);
                } else
                    mFragmentListener.replaceFragment(R.id.login_activity_container, new MmtSignUpFragment());
            }
        });
        v.findViewById(R.id.log_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_button_press_onboarding_login));
                // Same split as the sign-up button, but with the start_login extra and the login
                // form.
                if (mIsShownAsDialog) {
                    Intent intent = new Intent(mContext, OnboardingActivity.class);
                    intent.putExtra("start_login", true);
                    startActivityForResult(intent, 13124);
                } else mFragmentListener.replaceFragment(R.id.login_activity_container, new MmtLoginFragment());
            }
        });
        v.findViewById(R.id.skip_log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only in full-screen mode, because dialog mode hides this button.
                startMainActivity();
            }
        });
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_onboarding_login_options));
        return  v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Workaround voor bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoginSuccess(boolean isNewUser) {
        // Notifications are set up first, for both new and returning users and in both modes.
        new EventNotificationWrapper(mApp).setupNotifications();

        if (mProgressDialog != null && mProgressDialog.isShowing())
            MmtDialogHelpers.tryDismissDialog(mProgressDialog);

        // Example: in full-screen mode a new user gets WelcomeFragment.newInstance(false) and a
        // returning user goes to the main activity; in dialog mode both cases send request 58314
        // with result 12 to the target fragment and close the dialog.
        if (isNewUser) {
            if (mIsShownAsDialog) {
                // The target fragment must have been set by whoever showed this dialog, or this
                // call fails with NullPointerException.
                getTargetFragment().onActivityResult(58314, 12, null);
                // dismissAllowingStateLoss lets the dialog close even after the state has been
                // saved, since this method can run from an asynchronous login callback.
                dismissAllowingStateLoss();
            } else mFragmentListener.replaceFragment(R.id.login_activity_container, WelcomeFragment.newInstance(false));
        } else {
            if (mIsShownAsDialog) {
                getTargetFragment().onActivityResult(58314, 12, null);
                dismissAllowingStateLoss();
            } else startMainActivity();
        }
    }

    @Override
    public void onLoginFailed(int statusCode) {
        // Only the progress dialog is closed here; the callers in this class hide the progress
        // view themselves, and the error dialog appears only for a non-zero statusCode.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

        if (statusCode != 0)
            MmtDialogHelpers.showFoutMelding(mContext, getString(R.string.error), getString(R.string.onboarding_log_in_error_dialog_wrong));
    }

    /**
     * Toon of verberg de progressbar.
     * @param show true voor tonen, anders verbergen
     */
    public void showProgress(boolean show) {
        // INVISIBLE rather than GONE keeps the container's space in the layout, so hiding the
        // progress does not shift the buttons.
        mProgressContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Na het succesvol afronden van het inloggen/registreren wordt de activiteit onboarding afgesloten en een activiteit main opgestart.
     */
    @Override
    public void onSetupFinished() {
        startMainActivity();
    }

    private void startMainActivity() {
        // Skips the launch when the fragment is no longer attached, as after a late callback,
        // because Fragment.startActivity throws in that state.
        if (isAdded()) {
            Intent intent = new Intent(mContext, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the onboarding activity and everything
            // below it, so back does not return to onboarding.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Tijdens het gebruik van deze fragment in een dialog, wordt dit fragment zelf elders aangeroepen.
     * Vangt dus zijn eigen resultaten op.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Controle voor login-/registratie-intent.
        if (requestCode == 13124) {
            // Only result code 1337 is handled; any other result, such as a cancelled activity,
            // leaves the dialog open.
            if (resultCode == 1337) {
                // Activeer -direct- ook de app.
                getTargetFragment().onActivityResult(58314, 12, null);
                dismiss();
            }
        }
    }
}
