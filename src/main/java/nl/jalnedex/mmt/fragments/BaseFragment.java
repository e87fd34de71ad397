package nl.jalnedex.mmt.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.WindowDecorActionBar;
import android.support.v7.widget.Toolbar;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.activities.BaseActivity;
import nl.jalnedex.mmt.interfaces.MenuListener;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;

/**
 * Base for fragments that set up the host activity's action bar on resume. The host must be a
 * BaseActivity that implements ActionBarFragmentListener, or the cast throws ClassCastException.
 */
public abstract class BaseFragment extends Fragment {


	protected ActionBarFragmentListener mActionBarFragmentListener;
	protected Context mContext;
	protected MmtApplication mApp;
	protected FragmentListener mFragmentListener;
	protected MenuListener mMenuListener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		final BaseActivity baseActivity = (BaseActivity)getActivity();
		if (baseActivity != null) {
			mActionBarFragmentListener = (ActionBarFragmentListener) baseActivity;
			mApp = (MmtApplication) baseActivity.getApplication();
		}
		// FragmentListener and MenuListener are optional for the host; these fields stay null when
		// it does not implement them.
		if (baseActivity != null && baseActivity instanceof FragmentListener) {
			mFragmentListener = (FragmentListener) baseActivity;
		}
		if (baseActivity != null && baseActivity instanceof MenuListener) {
			mMenuListener = (MenuListener) baseActivity;
		}

		mContext = baseActivity;
	}

	@Override
	public void onResume() {
		super.onResume();
		final Toolbar toolbar = getToolbar();
		// getToolbar() returns null when the subclass has no view yet or no toolbar; then the
		// activity's current action bar is kept, as it is when the window supplies one (AppCompat
		// refuses a toolbar there).
		final BaseActivity baseActivity = (BaseActivity) getActivity();
		if (toolbar != null && !(baseActivity.getSupportActionBar() instanceof WindowDecorActionBar)) {
			baseActivity.setSupportActionBar(toolbar); // delegates to AppCompat...
		}
		mActionBarFragmentListener.setTitle(getActionBarTitle());
		mActionBarFragmentListener.setActionBarConfig(getActionBarConfig());
	}


	/**
	 * The title to show in the actionbar for this Fragment
	 */
	public abstract String getActionBarTitle();

	/**
	 * The type of toolbar this Fragment shows.
	 * @see ActionBarFragmentListener
	 */
	public abstract int getActionBarConfig();

	/**
	 * The toolbar to show in the layout.
	 */
	public abstract Toolbar getToolbar();
}
