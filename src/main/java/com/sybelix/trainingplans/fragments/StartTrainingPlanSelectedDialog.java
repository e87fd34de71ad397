/*
 * Shows a dialog confirming the plan the user subscribed to. It holds a header image, an optional
 * distance label, a formatted message, a Done button and, when the app allows it, a share button.
 * The plan summary comes from setSchemaSamenvatting or, after recreation, from the JSON that
 * onSaveInstanceState writes under the same key onCreateDialog reads. The application object acts
 * as the config provider. The dialog in turn acts as the share dialog's config provider by
 * forwarding user name and event id from it.
 */
package com.sybelix.trainingplans.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.fragments.SocialShareDialogFragment;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;
import nl.sybelix.common.util.MathUtils;

public class StartTrainingPlanSelectedDialog extends DialogFragment implements SocialShareConfigProvider {
	
	private SchemaModel.SchemaSamenvatting mSchemaSamenvatting;
	/**
	 * Set in onCreateDialog from the application, which must implement TrainingPlanConfigProvider
	 * or the cast fails; getUserName and getEventId read it, so they work only after the dialog
	 * has been created.
	 */
	private TrainingPlanConfigProvider mProvider;
	
	/**
	 * Must be called before the dialog is shown, because onCreateDialog reads it without a null
	 * check. A dialog that the system recreates gets it back from its saved state.
	 */
	public void setSchemaSamenvatting(SchemaModel.SchemaSamenvatting schemaSamenvatting) {
		mSchemaSamenvatting = schemaSamenvatting;
	}
	
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// When there is saved state, it takes precedence over anything the setter supplied and
		// restores the summary serialized in onSaveInstanceState.
		if (savedInstanceState != null) {
			mSchemaSamenvatting = new Gson().fromJson(savedInstanceState.getString("schemaSamenvatting"), SchemaModel.SchemaSamenvatting.class);
		}
		
		mProvider = ((TrainingPlanConfigProvider)getActivity().getApplication());
		
		AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_selected));
		
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View v = factory.inflate(R.layout.training_plan_selected_dialog, null);
		
		ImageView bg = (ImageView)v.findViewById(R.id.training_plan_detail_image);
		// Without an image URL, the picture is a bundled drawable chosen by level 1 to 4; any
		// other level leaves the image view without a picture.
		if (mSchemaSamenvatting.ImageUrl == null) {
			if (mSchemaSamenvatting.Niveau == 1) {
				Picasso.with(getActivity()).load(R.drawable.plan_beginner).fit().centerCrop().into((ImageView)v.findViewById(R.id.training_plan_detail_image));
			} else if (mSchemaSamenvatting.Niveau == 2) {
				Picasso.with(getActivity()).load(R.drawable.plan_basic).fit().centerCrop().into((ImageView)v.findViewById(R.id.training_plan_detail_image));
			} else if (mSchemaSamenvatting.Niveau == 3) {
				Picasso.with(getActivity()).load(R.drawable.plan_intermediate).fit().centerCrop().into((ImageView)v.findViewById(R.id.training_plan_detail_image));
			} else if (mSchemaSamenvatting.Niveau == 4) {
				Picasso.with(getActivity()).load(R.drawable.plan_advanced).fit().centerCrop().into((ImageView)v.findViewById(R.id.training_plan_detail_image));
			}
		} else {
			Picasso.with(getActivity()).load(mSchemaSamenvatting.ImageUrl).fit().centerCrop().into(bg);
		}
		
		// A plan without a distance hides the short title. Otherwise the metres are divided by
		// 1000, passed through MathUtils.round and shown with a K appended.
		if (mSchemaSamenvatting.AfstandInM != null) {
			v.findViewById(R.id.training_plan_selected_dialog_short_title).setVisibility(View.VISIBLE);
			((TextView)v.findViewById(R.id.training_plan_selected_dialog_short_title)).setText((MathUtils.round(mSchemaSamenvatting.AfstandInM/1000)) + "K");
		} else {
			v.findViewById(R.id.training_plan_selected_dialog_short_title).setVisibility(View.GONE);			
		}
		
		// Fills the template's named placeholders youaresubscribedto and trainingplan with the
		// subscribed prefix string and the plan name.
		String text = StringFormatter.from(getString(R.string.training_plan_selected_dialog_message_template)).with("youaresubscribedto", getString(R.string.social_share_training_plan_subscribed_prefix)).with("trainingplan", mSchemaSamenvatting.Naam).toString();
		((TextView)v.findViewById(R.id.training_plan_dialog_1)) .setText(text);
		
		Button shareButton = (Button)v.findViewById(R.id.training_plan_selected_dialog_button_round);
		// When the provider disables sharing, the button is hidden and gets no listener.
		if (!mProvider.enableSocialShares()) {
			shareButton.setVisibility(View.GONE);
		} else {
			shareButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Passes this dialog as the SocialShareConfigProvider, so the share dialog
					// gets user name, app name, event id and context through the overrides below.
					SocialShareDialogFragment dialog = SocialShareDialogFragment.newTrainingPlanInstance(StartTrainingPlanSelectedDialog.this, mSchemaSamenvatting.Naam);
		    		dialog.show(getFragmentManager(), "socialdialog");
				}
			});
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_Animated_theme);
		builder
				.setNegativeButton(R.string.done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						StartTrainingPlanSelectedDialog.this.dismiss();
					}
				})
				.setView(v);
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written as JSON under the same key that onCreateDialog reads back when the dialog is
		// recreated.
		outState.putString("schemaSamenvatting", new Gson().toJson(mSchemaSamenvatting));
	}

	@Override
	public String getUserName() {
		return mProvider.getUserName();
	}

	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}

	@Override
	public Integer getEventId() {
		return mProvider.getEventId();
	}

	@Override
	public Context getContext() {
		// Returns the hosting activity, which is null while the dialog is detached.
		return getActivity();
	}
	

}
