/*
 * Drives the event's media tiles in a launched app: the video grid hands a tapped clip to an
 * outside viewer through an ACTION_VIEW intent, while the photo grid opens the tapped picture in
 * the in-app BrowserFragment with its address in the "url" argument. The second test points the
 * app at an event the server doesn't know and checks that both feeds hide the shared progress bar
 * after the failed load.
 */
package nl.jalnedex.mmt.fragments.event.content;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.projectx.events.activities.MainActivity;

import static nl.jalnedex.mmt.fragments.event.content.EventHomeFragmentTest.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventPhotosFragmentTest extends AppTestCase {

    /**
     * Looked up anew on each call, so after going back and opening the other tile it returns the
     * grid of the fragment now shown.
     */
    static RecyclerView grid(MainActivity a) {
        return (RecyclerView) a.findViewById(R.id.event_media_recycler_view);
    }

    @Test
    public void videoOpensItsPlayerAndPhotoItsPage() {
        MainActivity a = launchApp();
        tapTile(a, "Video's");
        assertEquals(2, grid(a).getAdapter().getItemCount());
        grid(a).getChildAt(0).performClick();
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://www.youtube.com/watch?v=utm2030start", video.getDataString());
        a.onBackPressed();
        settle(500);
        tapTile(a, "Foto's");
        assertEquals(2, grid(a).getAdapter().getItemCount());
        grid(a).getChildAt(0).performClick();
        settle(500);
        assertTrue(shown(a) instanceof BrowserFragment);
        assertEquals("https://img.utm.example/photos/start.jpg", shown(a).getArguments().getString("url"));
    }

    @Test
    public void failedLoadStopsTheSpinner() {
        MainActivity a = launchApp();
        // The id is changed in both the saved settings and the loaded configuration before any
        // feed is opened.
        app().getSettings().setCurrentMultiEventId(9999);
        app().ConfigurationFactory().getParentModel().Configuration.Id = 9999; // an event the server doesn't know
        tapTile(a, "Foto's");
        assertEquals(View.GONE, a.findViewById(R.id.shared_progress_bar).getVisibility());
        a.onBackPressed();
        settle(500);
        tapTile(a, "Video's");
        assertEquals(View.GONE, a.findViewById(R.id.shared_progress_bar).getVisibility());
    }
}
