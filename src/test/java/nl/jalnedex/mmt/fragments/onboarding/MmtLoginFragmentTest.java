/*
 * Opens the onboarding activity straight at the login form and drives the fragment's
 * LoginViewModel: a value set on the model appears in the username field, and a command listener
 * whose onBeforeInvoke returns false cancels the login before anything runs. With the listener
 * removed, a login with an empty username shows the model's validation message.
 */
package nl.jalnedex.mmt.fragments.onboarding;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.core.viewmodels.LoginViewModel;
import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.OnboardingActivity;

import static org.junit.Assert.*;

/** The login form's bindings to its view model, and its command's listeners. */
public class MmtLoginFragmentTest extends AppTestCase {

    @Test
    public void formFollowsTheViewModelAndAListenerCanStopTheLogin() {
        OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity.class,
                new Intent(app(), OnboardingActivity.class).putExtra("start_login", true)).setup().get();
        settle();
        // The model is read off the fragment's field, so the test changes the same instance the
        // bindings observe.
        LoginViewModel model = ((MmtLoginFragment) a.getSupportFragmentManager().findFragmentById(R.id.login_activity_container)).mViewModel;
        EditText user = (EditText) a.findViewById(R.id.login_username);
        TextView message = (TextView) a.findViewById(R.id.login_message);
        View login = a.findViewById(R.id.mmt_fragment_login_button);
        assertEquals(View.GONE, message.getVisibility());

        model.setUsername("pieter"); // two-way: the model's value shows in the field too
        assertEquals("pieter", user.getText().toString());
        // Emptying the field leaves the username blank for the login attempts that follow.
        user.setText("");

        CommandListener stop = new CommandListener() {
            @Override
            public boolean onBeforeInvoke() {
                return false;
            }

            @Override
            public void onAfterInvoke() {
                fail();
            }
        };
        model.getLoginCommand().addCommandListener(stop);
        login.performClick();
        // onAfterInvoke fails the test if it is reached, and the message staying GONE shows that
        // no login ran.
        assertEquals(View.GONE, message.getVisibility());

        model.getLoginCommand().removeCommandListener(stop);
        login.performClick();
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(LoginViewModel.getValidationMessageForErrorType(a, 8), message.getText().toString());
    }
}
