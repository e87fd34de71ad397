/*
 * Shows a web page inside the activity's layout with its own toolbar, progress bar and back-key
 * history. newInstance stores the title, URL and hamburger flag as arguments, and onCreateView
 * reads them back before building the WebView. Addresses containing "external" or ending in "pdf"
 * are handed to another app through an ACTION_VIEW intent, and any other address loads in place.
 * The inherited onResume installs the toolbar, title and action bar config from the getters here.
 * The fragment registers itself with the activity as key listener, so back presses go back through
 * the page history first.
 */
package nl.jalnedex.mmt.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * A fragment that displays HTML pages; external links and pdf files are handed to an outside viewer.
 *
 */
public class BrowserFragment extends BaseFragment implements ActivityKeyListener {

	protected ProgressBar mProgressBar;
	protected WebView mWebView;

	private String mUrlToLoad;
	private String mTitleString;
	private boolean _addHamburger;

	private ActionBarFragmentListener mActionBarListener;

	/**
	 * The argument keys used here must match the getString/getBoolean calls in onCreateView.
	 */
	public static BrowserFragment newInstance(String title, String url, boolean addHamburger) {
		BrowserFragment f = new BrowserFragment();
		Bundle args = new Bundle();
		args.putString("titleString", title);
		args.putString("url", url);
		args.putBoolean("actionbarBurger", addHamburger);
		f.setArguments(args);
		return f;
	}

	@Override
	public Toolbar getToolbar() {
		// Stays null until the view exists; BaseFragment then keeps the activity's current action
		// bar.
		Toolbar result = null;
		final View view = getView();
		if (view != null) {
			result = (Toolbar) view.findViewById(R.id.shared_toolbar);
		}
		return result;
	}

	@Override
	public String getActionBarTitle() {
		return mTitleString;
	}

	@Override
	public int getActionBarConfig() {
		// 2 requests the hamburger layout and 0 the plain one; the meaning of these values comes
		// from ActionBarFragmentListener.
		return (_addHamburger) ? 2 : 0;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must be a BaseActivity and an ActionBarFragmentListener, or these casts
		// throw.
		BaseActivity baseActivity = (BaseActivity) activity;
		baseActivity.SetKeyListener(this);
		mActionBarListener = (ActionBarFragmentListener) activity;
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.shared_browser_fragment, container, false);
		// mContext was set by BaseFragment.onAttach, which runs before the view is created.
		AnalyticsWrapper.reportStartScreen(mContext.getString(R.string.analytics_screen_browser));

		final Bundle args = getArguments();
		if (args != null) {
			mTitleString = args.getString("titleString");
			_addHamburger = args.getBoolean("actionbarBurger");
			mUrlToLoad = args.getString("url");
		}

		// Shows the title at once. BaseFragment.onResume sets it again, and the page title
		// replaces it once loading reaches 100.
		if (mTitleString != null && !mTitleString.isEmpty()) {
			mActionBarListener.setTitle(mTitleString);
		}

		mWebView = ((WebView) v.findViewById(R.id.shared_browser_webview));
		mProgressBar = (ProgressBar) v.findViewById(R.id.shared_progress_bar);
		// With a maximum of 95, the bar reaches full width at 95, where it is hidden and the
		// WebView is made visible.
		mProgressBar.setMax(95);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setVerticalScrollBarEnabled(true);
		final int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 21) { // allow loading mixed http/https content such as images and media
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(progress);
				if (progress >= 95) {
					mProgressBar.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);

				}
				if (progress >= 100) {
					mActionBarListener.setTitle(mWebView.getTitle());
				}
			}
		});
		mWebView.setWebViewClient(new CoreWebViewClient(getActivity()));
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);

		// A url argument is required because it is dereferenced here. For an outside address the
		// WebView is left empty while the other app opens.
		if (mUrlToLoad.contains("external") || mUrlToLoad.endsWith("pdf")) {
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrlToLoad));
			startActivity(browserIntent);
		} else {
			mWebView.loadUrl(mUrlToLoad);
		}

		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				// Item 1 reloads the address the fragment started with, not the page currently
				// shown. The event still passes on to super.
				mWebView.loadUrl(mUrlToLoad);
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public Boolean onMenuBackDown() {
		// Returns null, not false, when there is no history, so the back press passes to the
		// activity.
		Boolean handled = null;
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			handled = true;
		}
		return handled;
	}

	@Override
	public Boolean onKeyListenerDown(int keyCode, KeyEvent event) {
		Boolean handled = null;
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			handled = true;
		}
		return handled;
	}
}
