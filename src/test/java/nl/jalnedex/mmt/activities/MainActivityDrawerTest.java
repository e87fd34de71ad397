package nl.jalnedex.mmt.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.mmt.fragments.event.content.EventHomeFragment;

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

    @Test
    public void sectionSurvivesRecreation() {
        app().getSettings().setCurrentMultiEventId(EVENT_ID);
        ActivityController<nl.jalnedex.projectx.events.activities.MainActivity> c = Robolectric.buildActivity(
                nl.jalnedex.projectx.events.activities.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        openDrawerItem(c.get(), R.id.nav_news);
        c.recreate();
        settle();
        openDrawerItem(c.get(), R.id.nav_home);
        assertTrue(shown(c.get()) instanceof EventHomeFragment);
    }
}
