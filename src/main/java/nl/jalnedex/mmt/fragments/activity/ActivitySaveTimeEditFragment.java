/*
 * Edits the duration and distance of a recorded activity on the save screen's view model, then
 * returns to the previous screen. setViewModel must be called before the view is created, because
 * onCreateView reads mViewModel straight away. The duration button both runs the time picker
 * command and shows the bound EditTime text, while the distance picker edits EditDistanceInMeters
 * through a DistanceConverter. A listener on the edit-save command pops the back stack once the
 * command has run, and it lives only as long as the view.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bindroid.BindingMode;
import com.bindroid.ui.UiBinder;

import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.core.ui.converters.DistanceConverter;
import nl.jalnedex.core.viewmodels.ActivitySaveViewModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.jalnedex.mmt.ui.propertyBinders.NumberPickerValueProperty;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.ui.NumberPicker;

public class ActivitySaveTimeEditFragment extends BaseFragment
{
	private ActivitySaveViewModel mViewModel;
	private CommandListener mSaveListener;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called, where the menu is emptied.
		setHasOptionsMenu(true);
	}

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.activity_save_activity_dialog_time, container, false);
	    AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_save_edit_time));
		TextView lblEenheid = (TextView)v.findViewById(R.id.lblEenheid);
		// The distance converter below shows and takes kilometers, with decimals.
		lblEenheid.setText(getString(R.string.kilometers_short));

		NumberPicker mNumberPickerAfstand = (NumberPicker)v.findViewById(R.id.txtEditDistance);
		// Decimal entry is enabled so fractional kilometer values can be typed.
		mNumberPickerAfstand.setAllowDecimalSeparator(true);
		mNumberPickerAfstand.increment();

        View btnOpslaan = v.findViewById(R.id.btnEditTimeDone);
		CommandBinder.bind(btnOpslaan, mViewModel.getEditSaveChangesCommand());
		View btnDuur = v.findViewById(R.id.btnDuur);
		CommandBinder.bind(btnDuur, mViewModel.getTimePickerCommand());

		mSaveListener = new CommandListener() {
			@Override
			public void onAfterInvoke() {
				// The fragment manager is null once this fragment is detached, and the pop is
				// skipped then.
				FragmentManager f = getFragmentManager();
				if (f != null) {
					f.popBackStack();
				}
			}
		};
		// The listener sits on a model owned by the save screen, which outlives this view, so
		// onDestroyView must remove it again.
		mViewModel.getEditSaveChangesCommand().addCommandListener(mSaveListener);

		// The button text is bound two-way to EditTime, so the chosen duration shows on the same
		// button that opens the picker.
		UiBinder.bind(v, R.id.btnDuur, "Text", mViewModel.mDataViewModel, "EditTime", BindingMode.TWO_WAY);
		// Bound two-way, so picker edits flow back into EditDistanceInMeters through the
		// converter.
		UiBinder.bind(new NumberPickerValueProperty(mNumberPickerAfstand), mViewModel.mDataViewModel, "EditDistanceInMeters", BindingMode.TWO_WAY, new DistanceConverter());
		return v;
	}


	@Override
	public void onDestroyView()
	{
		// Removing the listener keeps later runs of the shared command from popping the back stack
		// for a destroyed view, and stops a rebuilt view from adding a second listener.
		if (mSaveListener != null) {
			mViewModel.getEditSaveChangesCommand().removeCommandListener(mSaveListener);
			mSaveListener = null;
		}
		super.onDestroyView();
	}

	@Override
	public Toolbar getToolbar() {
		return null;
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.activity_edit_time);
	}

	@Override
	public int getActionBarConfig() {
		return 0;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears every item, so no options menu entries show while this editor is open.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnBool = true;

        if(item.getItemId() == R.id.action_edit_time)
        {
            ActivitySaveTimeEditFragment frag = new ActivitySaveTimeEditFragment();
            frag.setViewModel(mViewModel);
            mFragmentListener.replaceFragment(R.id.activity_save_activity_container, frag);
        }
        else if(item.getItemId() == android.R.id.home)
        {
            // Up navigation is treated as a Back press; ids not handled here return false.
            getActivity().onBackPressed();
        }
        else
        {
            returnBool = false;
        }

        return returnBool;
    }

    public void setViewModel(ActivitySaveViewModel viewModel) {
        mViewModel = viewModel;
    }

}
