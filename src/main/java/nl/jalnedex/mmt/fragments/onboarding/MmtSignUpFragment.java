/*
 * Shows the e-mail sign-up form and binds the name, password, e-mail and newsletter checkbox
 * two-way to a SignUpViewModel, with the view model's validation message shown in a label. In
 * onAttach the view model is attached to the host activity and is given that activity as its
 * LoginListener, so the outcome of the sign-up command goes straight to the host. onDetach undoes
 * the attach. The sign-up button is bound to the view model's sign-up command, and a backdrop
 * image is loaded from the event configuration when one is present.
 */
package nl.jalnedex.mmt.fragments.onboarding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.bindroid.BindingMode;
import com.bindroid.ui.CompoundButtonCheckedProperty;
import com.bindroid.ui.EditTextTextProperty;
import com.bindroid.ui.UiBinder;

import nl.jalnedex.bindroid.commands.CommandBinder;
import nl.jalnedex.bindroid.converters.VisibilityConverter;
import nl.jalnedex.core.viewmodels.SignUpViewModel;
import nl.jalnedex.mmt.R;
import nl.jalnedex.mmt.fragments.BaseFragment;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.interfaces.LoginListener;
import nl.sybelix.common.picasso.PicassoWrapper;

public class MmtSignUpFragment extends BaseFragment {

    /* ViewModel */
    private SignUpViewModel mViewModel = new SignUpViewModel();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        // Cast without a null check, so a host activity that does not implement LoginListener
        // fails here with ClassCastException.
        LoginListener loginListener = (LoginListener) activity;
        mViewModel.attach(activity);
        // The view model reports the sign-up outcome to this listener, so this fragment itself
        // adds no command listener.
        mViewModel.setLoginListener(loginListener);
    }

    @Override
    public void onDetach() {
        mViewModel.detach();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View v = inflater.inflate(R.layout.onboarding_sign_up_email_fragment, container, false);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_mmt_signup));
        ImageView backdrop = (ImageView) v.findViewById(R.id.sign_up_image);
        // The photo is loaded only when the layout has the image view and the event configuration
        // is present; otherwise the backdrop stays as the layout defines it.
        if (backdrop != null && mApp.ConfigurationFactory().getEventConfigurationModel().Configuration != null) {
            // mApp and mContext are inherited from BaseFragment; fit with centerInside scales the
            // photo to the view's size while keeping its aspect ratio, without cropping.
            PicassoWrapper.with(mContext).load(mApp.ConfigurationFactory().getEventConfigurationModel().Configuration.MenuPhotoUrl)
                    .centerInside().fit().into(backdrop);
        }
        UiBinder.bind(new EditTextTextProperty((EditText) v.findViewById(R.id.sign_up_full_name)), mViewModel, "Name", BindingMode.TWO_WAY);
        UiBinder.bind(new EditTextTextProperty((EditText) v.findViewById(R.id.sign_up_password)), mViewModel, "Password", BindingMode.TWO_WAY);
        UiBinder.bind(new EditTextTextProperty((EditText) v.findViewById(R.id.sign_up_email_address)), mViewModel, "Email", BindingMode.TWO_WAY);

        // The checkbox's checked state is bound both ways, so the Newsletter value the view model
        // sends follows the box.
        UiBinder.bind(new CompoundButtonCheckedProperty((CheckBox) v.findViewById(R.id.checkbox_nieuwsbrief)), mViewModel, "Newsletter", BindingMode.TWO_WAY);
        UiBinder.bind(v, R.id.signup_message, "Text", mViewModel, "ValidationMessage");
        // Text and visibility both come from ValidationMessage, so the label appears and changes
        // together with the message.
        UiBinder.bind(v, R.id.signup_message, "Visibility", mViewModel, "ValidationMessage", new VisibilityConverter());

        CommandBinder.bind(v.findViewById(R.id.sign_up_button) , mViewModel.getSignUpCommand());
        return  v;

    }

    @Override
    public Toolbar getToolbar(){
        return  null;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.onboarding_sign_up);
    }

    @Override
    public int getActionBarConfig() {
        return  1;
    }
}
