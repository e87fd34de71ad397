package nl.jalnedex.mmt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import nl.jalnedex.mmt.MmtApplication;
import nl.jalnedex.mmt.R;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.TijdOpslaanModel;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The app's own dialogs, on top of the shared DialogHelpers (showMessagebox, showFoutMelding, ...).
 */
public class MmtDialogHelpers extends DialogHelpers {

    private static final String TAG = "MmtDialogHelpers";

    public static void showGeenInternet(Context context) {
        showFoutMelding(context, context.getString(R.string.dialog_shared_network_error_title),
                context.getString(R.string.dialog_shared_network_error_message));
    }

    /**
     * Dismisses the dialog; one whose window has already gone only gets a log line.
     */
    public static void tryDismissDialog(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            Log.e(TAG, "Could not dismiss dialog", e);
        }
    }

    /**
     * Asks the user to make an account: register and log in open the login activity at that step
     * (the extras start_register and start_login).
     */
    public static void showMaakAccountMelding(final Activity activity, String message) {
        final Class loginActivity = ((MmtApplication) activity.getApplication()).getLoginActivity();
        tryShowAlert(new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, loginActivity).putExtra("start_register", true));
                    }
                })
                .setNeutralButton(R.string.onboarding_log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, loginActivity).putExtra("start_login", true));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create());
    }

    /**
     * Offers to save the local backups online. The callback (may be null) hears the outcome of each
     * upload; a failed upload also shows the no-connection message.
     */
    public static void showBackupOpslaanMelding(final MmtApplication app, final Activity activity, final CancelableCallback<TijdOpslaanModel> callback) {
        showConfirmMessagebox(activity, app.getString(R.string.settings_save_local_backup), app.getString(R.string.settings_save_last_backup),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (String backupId : app.getBackupManager().getBackupIds()) {
                            app.getBackupManager().trySaveBackupOnline(backupId, new CancelableCallback<TijdOpslaanModel>() {
                                @Override
                                public void onSuccess(TijdOpslaanModel result, Response response) {
                                    if (callback != null) callback.success(result, response);
                                }

                                @Override
                                public void onFailure(RetrofitError error) {
                                    showGeenInternet(activity);
                                    if (callback != null) callback.failure(error);
                                }
                            });
                        }
                    }
                });
    }
}
