/*
 * Binds the comment dialog's text field two-way to the Comments property of the save view model
 * and its button to the save-comments command. The dialog closes itself once that command has run.
 */
package nl.jalnedex.mmt.fragments.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bindroid.BindingMode;
import com.bindroid.ui.EditTextTextProperty;
import com.bindroid.ui.UiBinder;

import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.commands.CommandListener;
import nl.jalnedex.core.viewmodels.ActivitySaveViewModel;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.AnalyticsWrapper;

/**
 * Dialog for editing the activity comment. setViewModel must be called before it is shown, because
 * onCreateView reads mViewModel. A dialog that the system recreates takes the view model of its
 * target fragment, the save screen.
 */
public class ActivitySaveDialogFragment extends DialogFragment
{
    private ActivitySaveViewModel mViewModel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        if (mViewModel == null) {
            mViewModel = ((ActivitySaveFragment) getTargetFragment()).getSaveViewModel();
        }
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_activity_save_edit_comment));
        getDialog().setTitle(getString(R.string.activity_save_comments));
        View v = inflater.inflate(R.layout.activity_save_activity_dialog, container, false);

        Button btnSave = (Button)v.findViewById(R.id.save_comments_button);
        CommandBinder.bind(btnSave, mViewModel.getSaveCommentsCommand());
        // A dismiss listener is added to the model's command each time this view is created, so
        // the dialog closes only after the command has finished.
        mViewModel.getSaveCommentsCommand().addCommandListener(new CommandListener() {
            @Override
            public void onAfterInvoke() {
                dismiss();
            }
        });

        EditText txtComments = (EditText)v.findViewById(R.id.txtCommentaarInput);
        // The field starts from the Comments value that the save screen set just before showing,
        // and each edit is written back to the same property.
        UiBinder.bind(new EditTextTextProperty(txtComments), mViewModel.mDataViewModel, "Comments", BindingMode.TWO_WAY);

        return v;
    }

    public void setViewModel(ActivitySaveViewModel viewModel) {
        mViewModel = viewModel;
    }
}
