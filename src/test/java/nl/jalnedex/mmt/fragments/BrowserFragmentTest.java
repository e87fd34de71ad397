/*
 * Robolectric test that the header image opens the event's about page in the shared in-app
 * browser. The test also checks how the browser's WebViewClient routes links: ordinary pages stay
 * in the WebView, and a PDF link leaves the app through a VIEW intent.
 */
package nl.jalnedex.mmt.fragments;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

import nl.jalnedex.mmt.AppTestCase;
import nl.jalnedex.mmt.R;
import nl.jalnedex.projectx.events.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowserFragmentTest extends AppTestCase {

    @Test
    public void aboutPageLoadsInAppAndPdfLinksLeaveIt() {
        MainActivity a = launchApp();
        // Tapping the header image opens the about page for EVENT_ID.
        a.findViewById(R.id.header_image).performClick();
        settle(500);
        WebView web = (WebView) a.findViewById(R.id.shared_browser_webview);
        assertEquals("http://cms.example/organizers/cms/" + EVENT_ID + "/view/index", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false keeps the page inside the WebView; for the PDF, true means the client handled the
        // link itself by starting a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.utm.example/programma"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.utm.example/reglement.pdf"));
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("https://www.utm.example/reglement.pdf", pdf.getDataString());
    }
}
