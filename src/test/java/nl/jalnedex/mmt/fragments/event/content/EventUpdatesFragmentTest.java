/*
 * Exercises the event's news feeds in a launched app: the news list reloads on a pull-to-refresh
 * and opens an item in BrowserFragment, and leaving a social feed keeps the notifications counter.
 * A tweet's author picture is taken from the disk image cache, and a feed fragment given no source
 * stops its spinner and shows the no-updates text. Tests share the app object, so the avatar test
 * writes its cache file and resets the Picasso singleton before launching.
 */
package nl.jalnedex.mmt.fragments.event.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BrowserFragment;
import nl.jalnedex.projectx.events.activities.MainActivity;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.picasso.PicassoWrapper;

import static nl.jalnedex.mmt.fragments.event.content.EventHomeFragmentTest.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode makes drawing produce real pixels, which the avatar check reads back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventUpdatesFragmentTest extends AppTestCase {

    @Test
    public void newsListRefreshesAndOpensAnItem() {
        MainActivity a = launchApp();
        tapTile(a, "Nieuws");
        RecyclerView list = (RecyclerView) a.findViewById(R.id.newsCardListView);
        assertEquals(2, list.getAdapter().getItemCount());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh_layout);
        // setRefreshing(true) on a SwipeRefreshLayout never calls its listener, so the private
        // listener field is read and onRefresh is invoked directly, as a swipe gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        settle();
        // After settle, the fragment must have turned the spinner off again once the reload
        // finished.
        assertFalse(swipe.isRefreshing());
        // The first row comes from a fresh lookup after the refresh, and the click goes to the
        // card's first child rather than to the card itself.
        ViewGroup card = (ViewGroup) ((RecyclerView) a.findViewById(R.id.newsCardListView)).getChildAt(0);
        assertEquals("Startschot gelost!", ((TextView) card.findViewById(R.id.card_event_news_header_title)).getText().toString());
        card.getChildAt(0).performClick();
        settle(500);
        assertEquals("https://www.utm.example/nieuws/startschot", shown(a).getArguments().getString("url"));
        assertTrue(shown(a) instanceof BrowserFragment);
    }

    @Test
    public void leavingAnotherFeedKeepsTheNotificationsBadge() {
        MainActivity a = launchApp();
        tapTile(a, "Facebook"); // one item, against two notifications
        a.onBackPressed();
        settle();
        // The badge still shows the notification count, 2, rather than the single item the feed
        // had.
        assertEquals("2", ((TextView) a.findViewById(R.id.notifs_counter)).getText().toString());
    }

    @Test
    public void tweetShowsItsAuthorsPicture() throws Exception {
        // The picture is already in the image cache, as a red square.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The file is named by CacheManager.generateMD5 of the picture's address, so the avatar
        // can load from disk without a network request.
        try (FileOutputStream out = new FileOutputStream(new File(app().getCacheDir(),
                CacheManager.generateMD5("https://img.utm.example/avatar.png")))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ReflectionHelpers.setStaticField(PicassoWrapper.class, "instance", null); // no Picasso left from an earlier test
        MainActivity a = launchApp();
        tapTile(a, "Twitter");
        ImageView avatar = (ImageView) ((RecyclerView) a.findViewById(R.id.newsCardListView)).getChildAt(0)
                .findViewById(R.id.card_event_twitter_author_profile_image);
        // The drawable is drawn into a bitmap the size of the view and its centre pixel is
        // sampled, away from any edge that scaling or cropping might leave transparent.
        Bitmap shownPicture = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
        avatar.getDrawable().draw(new Canvas(shownPicture));
        assertEquals(Color.RED, shownPicture.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2));
    }

    @Test
    public void unknownSourceWithNothingToShowStopsLoading() {
        MainActivity a = launchApp();
        app().getSettings().setCurrentMultiEventId(9999);
        app().ConfigurationFactory().getParentModel().Configuration.Id = 9999; // an event the server doesn't know
        EventUpdatesFragment f = new EventUpdatesFragment();
        // An empty Bundle gives the fragment no feed source at all.
        f.setArguments(new Bundle());
        a.replaceFragment(R.id.main_activity_container, f);
        settle();
        assertEquals(View.GONE, a.findViewById(R.id.shared_progress_bar).getVisibility());
        assertEquals(a.getString(R.string.event_news_news_no_updates),
                ((TextView) a.findViewById(R.id.event_updates_empty_view)).getText().toString());
    }
}
