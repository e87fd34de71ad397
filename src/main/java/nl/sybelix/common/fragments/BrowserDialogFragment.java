/*
 * Shows a web page in a dialog with a progress bar and reports outcomes to a DialogResultListener
 * as integer codes: 0 on dismiss or back, 1 on a connectsuccess URL and 2 on a
 * twitterconnectsuccess URL. onCreate inflates the layout, sets up the WebView with JavaScript and
 * a progress-tracking chrome client, loads the URL, then installs the dismiss and back-key
 * handlers. The inner WebViewClient intercepts navigations that carry the success markers instead
 * of loading them. setDialogResultListener must be called before the dialog is shown, because
 * these handlers call the listener directly.
 */
package nl.sybelix.common.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.CoreWebViewClient;
import nl.sybelix.common.R;
import nl.sybelix.common.util.ScreenUtil;

public class BrowserDialogFragment extends Dialog {
    protected WebView mWebView;
    protected ProgressBar mProgressBar;

    private String mUrlToLoad;
    private DialogResultListener mListener;
    private Context mContext;

    public interface DialogResultListener {
        void onDialogResult(int resultCode, String data);
    }

    public BrowserDialogFragment(Activity activity, String urlToLoad) {
        super(activity);
        mUrlToLoad = urlToLoad;
        mContext = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View v = getLayoutInflater().inflate(R.layout.browser_dialog_fragment, null);

        AnalyticsWrapper.reportStartScreen(mContext.getString(R.string.analytics_screen_browser));

        // Minimum size is 80% of the screen on each axis, so a 1080x1920 screen gives 864x1536.
        v.setMinimumWidth((int) (ScreenUtil.getScreenSize(mContext).x * .8f));
        v.setMinimumHeight((int) (ScreenUtil.getScreenSize(mContext).y * .8f));

        mWebView = (WebView)v.findViewById(R.id.browser_dialog_webview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.shared_progress_bar);
        mProgressBar.setMax(100);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);       
        mWebView.setWebViewClient(new customWebViewClient(getOwnerActivity()));
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);

                // The bar hides at 99 or above; every update makes it visible first, so a new page
                // load brings it back.
                if (newProgress >= 99) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
       
        // Clears both the memory and disk cache, so each dialog fetches the page fresh.
        mWebView.clearCache(true);

        Log.i("BrowserView", "Loading: " + mUrlToLoad);
        mWebView.loadUrl(mUrlToLoad);

        // Must run before setContentView, because Android refuses window features once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(v);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mListener.onDialogResult(0, null);
            }
        });

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                boolean returnValue = true;
                // Acts only on the release of a back press that was not canceled; other keys
                // return false so default handling still runs.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    mListener.onDialogResult(0, null);
                    arg0.cancel();
                } else {
                    returnValue = false;
                }
                
                return returnValue;
            }
        });
    }

    public void setDialogResultListener(DialogResultListener listener) {
        mListener = listener;
    }

    class customWebViewClient extends CoreWebViewClient {

        public customWebViewClient(Activity context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("BrowserView", "Url: " + url);

            boolean returnValue = true;

            // Tested before connectsuccess because twitterconnectsuccess contains it; with the
            // order reversed, a Twitter success would report 1 instead of 2.
            if (url.contains("twitterconnectsuccess")) {
                String token = null;

                Uri uri = Uri.parse(url);
                uri.getQueryParameter("oauth_verifier");
                uri.getQueryParameter("oauth_token");

                // Twitter authorization succeeded
                mListener.onDialogResult(2, token);
            } else if (url.contains("connectsuccess")) {
                mListener.onDialogResult(1, null);
            } else {
                returnValue = super.shouldOverrideUrlLoading(view, url);
            }

            return returnValue;
        }   
    }
}
