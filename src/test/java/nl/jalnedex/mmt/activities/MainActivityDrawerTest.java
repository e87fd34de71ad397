package nl.jalnedex.mmt.activities;

import android.support.v4.app.Fragment;

import org.junit.Test;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BrowserFragment;

import static org.junit.Assert.*;

public class MainActivityDrawerTest extends AppTestCase {

    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    @Test
    public void photosAndVideosEntryOpensPersonalPhotos() {
        nl.jalnedex.projectx.events.activities.MainActivity main = launchApp();
        openDrawerItem(main, R.id.nav_photos_and_videos);
        assertTrue(shown(main) instanceof BrowserFragment);
    }
}
