package nl.jalnedex.mmt.activities;

import android.os.Bundle;

/**
 * Restarts the app, so a newly chosen language applies everywhere.
 */
public class AppRestartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp.restart();
    }
}
