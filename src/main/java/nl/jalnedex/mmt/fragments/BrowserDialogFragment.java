/*
 * Shows a web page in a dialog sized to most of the screen and turns certain page addresses into
 * numeric results for a caller-supplied listener. The constructor registers the dialog with the
 * owning activity as its key listener, so hardware back presses reach onKeyListenerDown and step
 * back through the page history. onCreate builds the view, configures the WebView and loads the
 * address given at construction. Navigating to an address containing "twitterconnectsuccess"
 * reports 2, any other address containing "connectsuccess" reports 1, and dismissing the dialog
 * reports 0.
 */
package nl.jalnedex.mmt.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.interfaces.ActivityKeyListener;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.CoreWebViewClient;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.util.ScreenUtil;

/**
 * A dialog that displays HTML pages, and allows other components to react if a certain url has been "hit".
 * A callback is provided to the caller to report back on what happened.
 *
 */
public class BrowserDialogFragment extends Dialog implements ActivityKeyListener {
	
	protected ProgressBar mProgressBar;
	protected WebView mWebView;

	private String mUrlToLoad;
	private dialogResultListener mListener;
	private ActionBarFragmentListener mActionBarListener;
	private Context mContext;

	/**
	 * The activity must be both an ActionBarFragmentListener and a BaseActivity, or these casts
	 * throw ClassCastException.
	 */
	public BrowserDialogFragment(Activity activity, String url) {
		super(activity);
		mUrlToLoad = url;
		mContext = activity;
		mActionBarListener = (ActionBarFragmentListener)activity;
		BaseActivity baseActivity = (BaseActivity)activity;
		baseActivity.SetKeyListener(this);
	}
	
	/** Called when the dialog is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();
		
		final View v = inflater.inflate(R.layout.browser_dialog_fragment, null);
		AnalyticsWrapper.reportStartScreen(mContext.getString(R.string.analytics_screen_browser));


		Point p = ScreenUtil.getScreenSize(mContext);
		// Minimum size is 80% of the screen in each direction, truncated: a 1080x1920 screen gives
		// 864x1536.
		v.setMinimumWidth((int)(p.x * 0.8F));
		v.setMinimumHeight((int)(p.y * 0.8F));
		
		mWebView = ((WebView) v.findViewById(R.id.browser_dialog_webview));
		mProgressBar = (ProgressBar)v.findViewById(R.id.shared_progress_bar);
		mProgressBar.setMax(100);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.setWebViewClient(new customWebViewClient(getOwnerActivity()));
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(progress);
				// The bar is hidden from 99 onward rather than exactly 100.
				if (progress >= 99) {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});
		
		mWebView.clearCache(true);

        Log.i("BrowserView", "Loading: "+ mUrlToLoad);
		
		mWebView.loadUrl(mUrlToLoad);

		// Dialog only accepts window features before content is set, so this call has to stay
		// ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(v);

		this.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cancelling also dismisses the dialog, so the back-key path below reports 0
				// through this listener too.
				mListener.onDialogResult(0);
			}
		});
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = false;
		        // Acting only on an uncancelled ACTION_UP makes one back press close the dialog
		        // once.
		        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
		            	dialog.cancel();
		                handled = true;
		        }
				return handled;
			}
		});
	}


	@Override
	public Boolean onMenuBackDown() {
		// Returns null rather than false when there is no page to go back to, leaving the back
		// press unhandled.
		Boolean handled = null;
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			handled = true;
		}
		return handled;
	}
	@Override
	public Boolean onKeyListenerDown(int keyCode, KeyEvent event) {
		Boolean handled = null;
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				handled = true;
			}
		}
		return handled;
	}

	public void setDialogResultListener(dialogResultListener listener) {
		mListener = listener;
	}

	class customWebViewClient extends CoreWebViewClient {

        public customWebViewClient(Activity context) {
	            super(context);
            }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean handled = true;
            Log.d("BrowserView", "Url: "+ url);
			// react to the connect-success urls
			if(url.contains("twitterconnectsuccess")){
				mListener.onDialogResult(2);
			} else if(url.contains("connectsuccess")){
				mListener.onDialogResult(1);
			} else {
				handled = super.shouldOverrideUrlLoading(view, url);
			}
			return handled;
		}
	};

	
	
	
	/**
	 * Results passed are 0 on dismiss, 1 for connectsuccess and 2 for twitterconnectsuccess.
	 * setDialogResultListener must be called before either can happen, because the dialog calls
	 * mListener without a null check.
	 */
	public interface dialogResultListener {
		void onDialogResult(int result);
	}
}
