package nl.jalnedex.mmt.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import nl.jalnedex.core.interfaces.ActivitySaveListener;
import nl.jalnedex.core.viewmodels.ActivitySaveViewModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.activity.ActivitySaveFragment;

/**
 * Saves the finished workout. The caller gets RESULT_ONLINE_OPGESLAGEN when it was saved online,
 * RESULT_BACKUP_OPGESLAGEN when only the backup made on opening holds it.
 */
public class ActivitySaveActivity extends BaseActivity implements ActivitySaveListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        setSupportActionBar((Toolbar) findViewById(R.id.shared_toolbar));

        if (savedInstanceState == null)
            replaceFragment(R.id.activity_save_activity_container, new ActivitySaveFragment(), false);
    }

    /**
     * The fragments handle action_edit_time; the time editor clears the menu while it shows.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_save, menu);
        return true;
    }

    @Override
    public void activitySavedSucces() {
        setResult(ActivitySaveViewModel.RESULT_ONLINE_OPGESLAGEN);
        finish();
    }

    @Override
    public void activitySavedFailed() {
        setResult(ActivitySaveViewModel.RESULT_BACKUP_OPGESLAGEN);
        finish();
    }
}
