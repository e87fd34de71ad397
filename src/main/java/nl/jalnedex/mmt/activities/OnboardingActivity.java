package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.onboarding.MmtLoginFragment;
import nl.jalnedex.mmt.fragments.onboarding.MmtSignUpFragment;
import nl.jalnedex.mmt.fragments.onboarding.StartOnboardingFragment;
import nl.jalnedex.mmt.fragments.onboarding.WelcomeFragment;
import nl.jalnedex.mmt.ui.MmtDialogHelpers;
import nl.sybelix.common.interfaces.LoginListener;

/**
 * Sign-in and sign-up. The extras "start_login" and "start_register" open the log-in or sign-up
 * screen directly, otherwise the choice screen comes first.
 */
public class OnboardingActivity extends BaseActivity implements LoginListener {

    /**
     * Result for a caller that started this activity for a result (StartOnboardingFragment).
     */
    private static final int RESULT_LOGGED_IN = 1337;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        if (savedInstanceState == null) {
            Fragment first;
            if (getIntent().getBooleanExtra("start_login", false))
                first = new MmtLoginFragment();
            else if (getIntent().getBooleanExtra("start_register", false))
                first = new MmtSignUpFragment();
            else
                first = StartOnboardingFragment.newInstance(false);

            replaceFragment(R.id.login_activity_container, first, false);
        }
    }

    @Override
    public void onLoginSuccess(boolean isNewUser) {
        if (getCallingActivity() != null) {
            setResult(RESULT_LOGGED_IN);
            finish();
        } else if (isNewUser) {
            replaceFragment(R.id.login_activity_container, WelcomeFragment.newInstance(true), false);
        } else {
            startMainActivity();
        }
    }

    @Override
    public void onSetupFinished() {
        startMainActivity();
    }

    @Override
    public void onLoginFailed(int reason) {
        // Like StartOnboardingFragment, only a non-zero reason shows the wrong-credentials dialog.
        if (reason != 0)
            MmtDialogHelpers.showFoutMelding(this, getString(R.string.error), getString(R.string.onboarding_log_in_error_dialog_wrong));
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task removes onboarding from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
