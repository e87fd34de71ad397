/*
 * Shows the end-of-activity save screen: a star rating, Facebook and Twitter share toggles, a save
 * button and entry points for editing the comment and the time. It owns one ActivitySaveViewModel,
 * made in onCreate, and hands that same instance to the comments dialog and the time edit
 * fragment, so their edits land in the same data. Social connection state comes from a
 * SocialConnectViewModel obtained through getInstance, and its facebookState and twitterState
 * values switch which control shows for each network.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RatingBar;

import com.bindroid.BindingMode;
import com.bindroid.ui.CompoundButtonCheckedProperty;
import com.bindroid.ui.UiBinder;

import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.converters.IntToVisibilityConverter;
import nl.jalnedex.bindroid.ui.RatingBarProperty;
import nl.jalnedex.core.viewmodels.ActivitySaveViewModel;
import nl.jalnedex.core.viewmodels.SocialConnectViewModel;
import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.sybelix.common.AnalyticsWrapper;

public class ActivitySaveFragment extends BaseFragment
{
    private ActivitySaveViewModel mViewModel;
    private SocialConnectViewModel mSocialViewModel;
    private ActivitySaveDialogFragment mCommentsDialog;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created here rather than in onCreateView, so the same model survives when the view is
        // rebuilt, for example after the time editor is popped off the back stack.
        mViewModel = new ActivitySaveViewModel();
        mViewModel.attach(getActivity());
        mViewModel.create();

        mSocialViewModel = SocialConnectViewModel.getInstance(getActivity());
        mSocialViewModel.attach(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onCreateView, so mApp is set before the comments click
        // handler reads run data from it.
        mApp = (MmtApplication) getActivity().getApplication();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.activity_save_activity_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_save));
        RatingBar ratingEMI = (RatingBar) v.findViewById(R.id.ratingEMI);
        // The rating and both share toggles are bound two-way: they start from the data view model
        // and write user changes back to it.
        UiBinder.bind(new RatingBarProperty(ratingEMI), mViewModel.mDataViewModel, "Stars", BindingMode.TWO_WAY);

        CompoundButton toggleShareFacebook = (CompoundButton) v.findViewById(R.id.activity_save_toggle_share_facebook);
        UiBinder.bind(new CompoundButtonCheckedProperty(toggleShareFacebook), mViewModel.mDataViewModel, "FacebookToggle", BindingMode.TWO_WAY);

        CompoundButton toggleShareTwitter = (CompoundButton) v.findViewById(R.id.activity_save_toggle_share_twitter);
        UiBinder.bind(new CompoundButtonCheckedProperty(toggleShareTwitter), mViewModel.mDataViewModel, "TwitterToggle", BindingMode.TWO_WAY);

        // facebook controls: login (0), retry (1), busy (2), connected (3)
        UiBinder.bind(v.findViewById(R.id.facebook_button_login), R.id.facebook_button_login, "Visibility", mSocialViewModel, "facebookState", new IntToVisibilityConverter(0));
        UiBinder.bind(v.findViewById(R.id.facebook_button_retry), R.id.facebook_button_retry, "Visibility", mSocialViewModel, "facebookState", new IntToVisibilityConverter(1));
        UiBinder.bind(v.findViewById(R.id.facebook_progress_indicator), R.id.facebook_progress_indicator, "Visibility", mSocialViewModel, "facebookState", new IntToVisibilityConverter(2));
        UiBinder.bind(v.findViewById(R.id.activity_save_toggle_share_facebook), R.id.activity_save_toggle_share_facebook, "Visibility", mSocialViewModel, "facebookState", new IntToVisibilityConverter(3));

        // twitter controls: login (0), retry (1), busy (2), connected (3)
        UiBinder.bind(v.findViewById(R.id.twitter_button_login), R.id.twitter_button_login, "Visibility", mSocialViewModel, "twitterState", new IntToVisibilityConverter(0));
        UiBinder.bind(v.findViewById(R.id.twitter_button_retry), R.id.twitter_button_retry, "Visibility", mSocialViewModel, "twitterState", new IntToVisibilityConverter(1));
        UiBinder.bind(v.findViewById(R.id.twitter_progress_indicator), R.id.twitter_progress_indicator, "Visibility", mSocialViewModel, "twitterState", new IntToVisibilityConverter(2));
        UiBinder.bind(v.findViewById(R.id.activity_save_toggle_share_twitter), R.id.activity_save_toggle_share_twitter, "Visibility", mSocialViewModel, "twitterState", new IntToVisibilityConverter(3));


        // bind save button
        View saveButton = v.findViewById(R.id.btnOpslaan);
        CommandBinder.bind(saveButton, mViewModel.getSaveCommand());

        // bind facebook buttons
        CommandBinder.bind(v.findViewById(R.id.facebook_button_login), mSocialViewModel.getCheckFacebookCommand());
        // Retry buttons request publish permissions, while login buttons run the connection
        // checks.
        CommandBinder.bind(v.findViewById(R.id.facebook_button_retry), mSocialViewModel.getRequestFacebookPublishPermissionsCommand());

        // bind twitter buttons
        CommandBinder.bind(v.findViewById(R.id.twitter_button_login), mSocialViewModel.getCheckTwitterCommand());
        CommandBinder.bind(v.findViewById(R.id.twitter_button_retry), mSocialViewModel.getRequestTwitterPublishPermissionsCommand());

        // Both checks start on each view creation, after every binding is in place, so the
        // visibility driven by the state values is refreshed whenever the screen is built.
        mSocialViewModel.doCheckFacebook();
        mSocialViewModel.doCheckTwitter();

        View mBtnComments = v.findViewById(R.id.btnCommentaar);
        mBtnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_screen_activity_save_edit_comment));
                // A new dialog is made per click; the model is passed in directly and this
                // fragment is set as target, so a dialog rebuilt by the system can fetch the model
                // through getSaveViewModel.
                mCommentsDialog = new ActivitySaveDialogFragment();
                mCommentsDialog.setViewModel(mViewModel);
                mCommentsDialog.setTargetFragment(ActivitySaveFragment.this, 0);
                String currentComment = mApp.getRunData().userComments;
                // Seeds the bound Comments property from the stored run data before showing,
                // mapping null to an empty string, so the dialog's text field opens with the saved
                // comment.
                mViewModel.mDataViewModel.setComments(currentComment == null ? "" : currentComment);
                mCommentsDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnBool = true;

        if(item.getItemId() == R.id.action_edit_time)
        {
            // The time editor replaces this fragment in the container and shares the same view
            // model, so its changes are visible here when it is popped.
            ActivitySaveTimeEditFragment frag = new ActivitySaveTimeEditFragment();
            frag.setViewModel(mViewModel);
            mFragmentListener.replaceFragment(R.id.activity_save_activity_container, frag);
        }
        else if(item.getItemId() == android.R.id.home)
        {
            getActivity().onBackPressed();
        }
        else
        {
            // Items not handled here return false so other handlers can process them.
            returnBool = false;
        }

        return returnBool;
    }

	@Override
	public Toolbar getToolbar() {
		return null;
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.activity_save_well_done);
	}

	@Override
	public int getActionBarConfig() {
		return 0;
	}

    /**
     * Read by ActivitySaveDialogFragment when it is recreated without a model set.
     */
    public ActivitySaveViewModel getSaveViewModel() {
        return mViewModel;
    }
}
