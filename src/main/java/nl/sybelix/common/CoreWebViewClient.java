package nl.sybelix.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads web pages in the WebView itself. Links that contain "external" or end in "pdf", and links
 * that are not http(s) (mailto:, tel:, market:, ...), open in an outside app through ACTION_VIEW.
 * The activity may be null (a Dialog's owner activity is unset); the WebView's context then starts
 * the intent.
 */
public class CoreWebViewClient extends WebViewClient {

    private final Activity mActivity;

    public CoreWebViewClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http") && !url.contains("external") && !url.endsWith("pdf")) {
            return false;
        }
        Context context = mActivity != null ? mActivity : view.getContext();
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
