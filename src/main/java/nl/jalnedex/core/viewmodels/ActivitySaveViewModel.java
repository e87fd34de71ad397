/*
 * Drives the screen that stores a finished activity. attach binds it to an activity that should
 * also be the save listener and takes the application and backup manager from it; create then
 * starts a backup and seeds the edit fields from the shared run data. Commands edit time, distance
 * and comments on that run data, and the save command checks any chosen social network, copies
 * rating and gear into the run data and sends it online through the backup manager. The callback
 * stops and clears the run and backup on success and reports either outcome to the listener.
 */
package nl.jalnedex.core.viewmodels;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;

import nl.jalnedex.bindroid.commands.Command;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.activity.TijdBackupManager;
import nl.jalnedex.core.interfaces.ActivitySaveListener;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.TijdOpslaanModel;
import nl.sybelix.common.ui.TimeWithSecondsPicker;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivitySaveViewModel extends BaseViewModel {

    private static final String TAG = "ActivitySaveViewModel";
    /**
     * A lazily created shared instance; the public constructor still allows separate instances,
     * which share no state with this one.
     */
    private static ActivitySaveViewModel instance = null;

    public static final int RESULT_BACKUP_OPGESLAGEN = 108;
    public static final int RESULT_ONLINE_OPGESLAGEN = 109;
    public static final int REQUEST_UITRUSTING_BEHEREN = 100;

    protected TijdBackupManager mBackupManager;
    public final ActivitySaveDataViewModel mDataViewModel = new ActivitySaveDataViewModel();
    private ActivitySaveListener mActivitySaveListener;
    private ProgressDialog mProgressDialog;
    private boolean errorDialogShowing = false;
    private FragmentActivity mTargetActivity;

    /**
     * The unsynchronized test skips the lock once an instance exists, and the second test under
     * the lock keeps two threads that both saw null from each creating one.
     */
    public static ActivitySaveViewModel getInstance() {
        if (instance == null) {
            synchronized (ActivitySaveViewModel.class) {
                if (instance == null) {
                    instance = new ActivitySaveViewModel();
                }
            }
        }
        return instance;
    }

    public ActivitySaveViewModel() {

    }

    /**
     * Besides the base fields, keeps the listener and the activity as a FragmentActivity, so an
     * activity of any other type fails on the cast. If it is not an ActivitySaveListener only an
     * error is logged and mActivitySaveListener keeps its earlier value, null on a fresh instance.
     */
    @Override
    public void attach(Activity context) {
        super.attach(context);
        if (context instanceof ActivitySaveListener) {
            mActivitySaveListener = (ActivitySaveListener) context;
        } else {
            Log.e(TAG, "Activity must implement ActivitySaveListener!");
        }
        mTargetActivity = (FragmentActivity) context;
        mApp = (BaseApplication) context.getApplication();
        mBackupManager = mApp.getBackupManager();
    }

    /**
     * Must follow attach, because it uses mBackupManager and mApp. Calls createBackup with both
     * arguments false, then copies the recorded distance and formatted running time into the edit
     * fields so the screen opens showing them.
     */
    public void create() {

        mBackupManager.createBackup(false, false);

        // Default property values
        mDataViewModel.setEditDistanceInMeters(mApp.getRunData().getDistance());
        mDataViewModel.setEditTime(RunDataFormatter.getRunningTimeFormatted());
    }

    private Command mSaveCommand;

    /**
     * Built on first request and cached, so every caller gets the same command object; the other
     * command getters follow the same pattern.
     */
    public Command getSaveCommand() {
        if (mSaveCommand != null) {
            return mSaveCommand;
        }

        mSaveCommand = new Command() {
            @Override
            public boolean Invoke(View sender, Object... data) {
                return doSave();
            }
        };

        return mSaveCommand;
    }

    /**
     * Returns false and shows an alert when a network toggle is on but SocialConnectViewModel does
     * not report state 3 for it; Facebook is checked first, so with both problems only its alert
     * appears. Otherwise it returns true once the online save has been started, before its result
     * is known.
     */
    private boolean doSave() {
        if(SocialConnectViewModel.getInstance(mTargetActivity).getfacebookState() != 3 && mDataViewModel.getFacebookToggle()) {
            showAlertDialog("Fout", "Je bent niet ingelogd met Facebook");
            return false;
        } else if(SocialConnectViewModel.getInstance(mTargetActivity).gettwitterState() != 3 && mDataViewModel.getTwitterToggle()) {
            showAlertDialog("Fout", "Je bent niet ingelogd met Twitter");
            return false;
        } else {
            // Half stars count: 3.5 stars gives a score of 7.
            mApp.getRunData().emiScore = (int) (mDataViewModel.getStars() * 2);
            mApp.getRunData().uitrustingId = mDataViewModel.getGear();

            Log.d(TAG, "time = " + mDataViewModel.getEditTime());
            Log.d(TAG, "distance = " + mDataViewModel.getEditDistanceInMeters());
            Log.d(TAG, "emi score = " + mDataViewModel.getStars());
            Log.d(TAG, "gear id = " + mDataViewModel.getGear());
            Log.d(TAG, "comments = " + mDataViewModel.getComments());
            Log.d(TAG, "facebooktoggle = " + mDataViewModel.getFacebookToggle());
            Log.d(TAG, "twittertoggle = " + mDataViewModel.getTwitterToggle());

            startTijdOpslaan();
            return true;
        }
    }

    private Command mEditTimeCommand;

    public Command getEditTimeCommand() {
        if (mEditTimeCommand != null) {
            return mEditTimeCommand;
        }

        mEditTimeCommand = new Command() {
            @Override
            public boolean Invoke(View sender, Object... data) {
                return doEditTime();
            }
        };

        return mEditTimeCommand;
    }

    private boolean doEditTime() {
        return true;
    }

    private Command mEditSaveChangesCommand;

    public Command getEditSaveChangesCommand() {
        if (mEditSaveChangesCommand != null) {
            return mEditSaveChangesCommand;
        }

        mEditSaveChangesCommand = new Command() {
            @Override
            public boolean Invoke(View sender, Object... data) {
                return doSaveChanges();
            }
        };

        return mEditSaveChangesCommand;
    }

    /**
     * Copies only the edited distance back to the run data; time reaches the run data directly
     * from the OK handler of the time picker.
     */
    private boolean doSaveChanges() {
        mApp.getRunData().setDistance(mDataViewModel.getEditDistanceInMeters());
        return true;
    }

    private Command mSaveCommentsCommand;

    public Command getSaveCommentsCommand() {
        if (mSaveCommentsCommand != null) {
            return mSaveCommentsCommand;
        }

        mSaveCommentsCommand = new Command() {
            @Override
            public boolean Invoke(View sender, Object... data) {
                return doSaveComments();
            }
        };

        return mSaveCommentsCommand;
    }

    /**
     * doSave does not copy comments itself, so they reach the run data only when this command
     * runs.
     */
    private boolean doSaveComments() {
        mApp.getRunData().userComments = mDataViewModel.getComments();
        return true;
    }

    private Command mTimePickerCommand;

    public Command getTimePickerCommand() {
        if (mTimePickerCommand != null) {
            return mTimePickerCommand;
        }

        mTimePickerCommand = new Command() {
            @Override
            public boolean Invoke(View sender, Object... data) {
                return showTimePicker();
            }
        };

        return mTimePickerCommand;
    }


    /**
     * Sends the run's backup id and the model that runDataToModel builds with the two toggle
     * states. On success the run is stopped, the profile is flagged for reloading and the backup
     * is discarded, with its id read from the run data before reset and the other resets run.
     * Either outcome ends at the listener stored by attach.
     */
    public void startTijdOpslaan() {
        Log.i("OPSLAAN", "Tijd wordt opgeslagen...");

        mBackupManager.saveActivityOnline(mApp.getRunData().getBackupId(), mBackupManager.runDataToModel(mDataViewModel.getFacebookToggle(), mDataViewModel.getTwitterToggle()), new CancelableCallback<TijdOpslaanModel>() {
            @Override
            public void onSuccess(TijdOpslaanModel genericModel, retrofit.client.Response response) {

                BaseApplication app = mApp;

                // Stop het lopende rondje
                app.getRunData().stop();
                // Geef aan dat het profiel opnieuw geladen moet worden
                app.setForceReloadProfiel(true);
                // Verwijder de backup
                mBackupManager.discardBackup(app.getRunData().getBackupId());
                // Zet de run data terug
                app.getRunData().reset();
                app.getRunData().resetInschrijving();
                app.getRunData().resetTegelState();

                Log.i("OPSLAAN", "Tijd is online opgeslagen.");

                Log.i("OPSLAAN", "Tijd is opgeslagen en status geupdate.");

                mActivitySaveListener.activitySavedSucces();
            }

            @Override
            public void onFailure(RetrofitError error) {
                mActivitySaveListener.activitySavedFailed();
            }
        });
    }

    /**
     * Presets the picker with the run's running time split into hours, minutes and seconds on a
     * fixed date; 3725 seconds sets 1:02:05.
     */
    protected boolean showTimePicker() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext);

        final TimeWithSecondsPicker timepicker = new TimeWithSecondsPicker(mContext, null);

        Calendar cal = Calendar.getInstance();
        int tijdInSecondes = (int)mApp.getRunData().getRunningTime();
        cal.set(Calendar.YEAR, 1);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, tijdInSecondes / 3600);
        cal.set(Calendar.MINUTE, (tijdInSecondes / 60) % 60);
        cal.set(Calendar.SECOND, tijdInSecondes % 60);
        timepicker.setCalender(cal);

        builder.setView(timepicker);

        builder.setCancelable(true);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // OK turns the picked time back into seconds, so 1:02:05 gives 3600 + 120 + 5 =
                // 3725, stores it in the run data and then refreshes the edit time string from the
                // run data so the shown value follows the stored one.
                Calendar cal = timepicker.getCalendar();

                int tijdInSeconden = cal.get(Calendar.HOUR_OF_DAY) * 3600 +   // hour
                        cal.get(Calendar.MINUTE) * 60 + // min
                        cal.get(Calendar.SECOND);          // sec

                mApp.getRunData().setRunningTime(tijdInSeconden);

                mDataViewModel.setEditTime(RunDataFormatter.getRunningTimeFormatted());

                dialog.dismiss();
            }
        });

        // Cancel only closes the dialog and leaves the running time unchanged.
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();

        return true;
    }

    /**
     * A BadTokenException, thrown when the activity's window can no longer host a dialog, is
     * logged and leaves mProgressDialog at its previous value.
     */
    protected void showProgress() {
        try {
            mProgressDialog = ProgressDialog.show(mTargetActivity, getString(R.string.saving), getString(R.string.saving));
        } catch (WindowManager.BadTokenException ex) {
            Log.e(TAG, "Error showing progress", ex);
        }
    }

    /**
     * The reference is cleared even when dismiss throws, so a second call finds null and does
     * nothing.
     */
    protected void hideProgress() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception ex) {
                Log.e(TAG, "Error hiding progress", ex);
            }
            mProgressDialog = null;
        }
    }

    public void showAlertDialog(String title, String message) {
        // Only one alert at a time. The flag is cleared in the OK and cancel handlers.
        if (!errorDialogShowing) {
            errorDialogShowing = true;

            // Built on mContext and titled through getString, so attach must have run first; the
            // neutral button uses the platform's OK text.
            new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setMessage(message)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            errorDialogShowing = false;
                        }
                    })
                    .setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            errorDialogShowing = false;
                        }
                    }).show();
        }
    }

}
