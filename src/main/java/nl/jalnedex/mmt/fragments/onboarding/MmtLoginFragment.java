/*
 * Shows the login form and ties it to a LoginViewModel with two-way data binding, so the typed
 * username and password reach the view model and its validation message flows back to the screen.
 * The view model is attached to the host activity in onAttach and detached in onDetach. The views
 * are bound in onCreateView, which the fragment lifecycle runs after attach. Pressing the login
 * button runs the view model's login command. A listener on that command hides the soft keyboard
 * before it runs and reports to the host activity afterwards, so the host must implement
 * LoginListener.
 */
package nl.jalnedex.mmt.fragments.onboarding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bindroid.BindingMode;
import com.bindroid.ui.EditTextTextProperty;
import com.bindroid.ui.UiBinder;

import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.bindroid.converters.VisibilityConverter;
import nl.jalnedex.core.viewmodels.LoginViewModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.interfaces.LoginListener;

public class MmtLoginFragment extends BaseFragment {

    /**
     * Created together with the fragment, so the bindings in onCreateView and the command listener
     * in onAttach all refer to this one instance.
     */
    protected LoginViewModel mViewModel = new LoginViewModel();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.onboarding_login_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_onboarding_mmtlogin));
        UiBinder.bind(new EditTextTextProperty((EditText) v.findViewById(R.id.login_username)), mViewModel, "Username", BindingMode.TWO_WAY);
        UiBinder.bind(new EditTextTextProperty((EditText) v.findViewById(R.id.login_password)), mViewModel, "Password", BindingMode.TWO_WAY);

        UiBinder.bind(v, R.id.login_message, "Text", mViewModel, "ValidationMessage");
        // The same ValidationMessage property also drives the label's visibility through
        // VisibilityConverter, so the text and its visibility change together.
        UiBinder.bind(v, R.id.login_message, "Visibility", mViewModel, "ValidationMessage", new VisibilityConverter());

        CommandBinder.bind(v.findViewById(R.id.mmt_fragment_login_button) , mViewModel.getLoginCommand());
        return  v;
    }

    @Override
    public Toolbar getToolbar(){
        return  null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.onboarding_log_in);
    }

    @Override
    public int getActionBarConfig() {
        return  1;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        if (activity != null){
            mViewModel.attach(activity);
            // The cast throws ClassCastException if the host activity does not implement
            // LoginListener.
            final LoginListener loginListener = (LoginListener)activity;
            mViewModel.getLoginCommand().addCommandListener(new CommandListener() {
                @Override
                public boolean onBeforeInvoke() {
                    // Runs before the command, so the keyboard is closed while the login is
                    // processed; the base class's return value is kept unchanged.
                    HideKeyboard();
                    return super.onBeforeInvoke();
                }

                @Override
                public void onAfterInvoke() {
                    // Every completed run of the command from this form reports false as isNewUser
                    // to the host activity.
                    loginListener.onLoginSuccess(false);
                }
            });
        }
    }

    @Override
    public void onDetach() {
        // Mirrors the attach in onAttach, so the view model no longer holds the activity once the
        // fragment has left it.
        mViewModel.detach();
        super.onDetach();
    }

    private void HideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed through the focused view's window token; with nothing focused, no
        // call is made.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
