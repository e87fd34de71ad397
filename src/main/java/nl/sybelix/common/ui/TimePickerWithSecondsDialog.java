/*
 * newInstance keeps the watcher in a field and the start time, as seconds, in the fragment
 * arguments. The time therefore survives re-creation, but the watcher does not. Each
 * onCreateDialog builds a new picker, sets it from those seconds and wraps it in an AlertDialog.
 * OK writes the picked seconds back into the arguments before it tells the watcher.
 */
package nl.sybelix.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Dialog around a TimeWithSecondsPicker. OK hands the picked time to the watcher and keeps it, so
 * the dialog opens on it the next time it is shown.
 */
public class TimePickerWithSecondsDialog extends DialogFragment {

    private static final String ARG_SECONDS = "seconds";

    private TimeWithSecondsPicker.TimeWatcher mWatcher;
    /**
     * A new picker is made on each onCreateDialog. Before the first call it is null, and
     * getTimePicker returns null.
     */
    private TimeWithSecondsPicker mTimePicker;

    public static TimePickerWithSecondsDialog newInstance(TimeWithSecondsPicker.TimeWatcher watcher, int seconds) {
        TimePickerWithSecondsDialog dialog = new TimePickerWithSecondsDialog();
        dialog.mWatcher = watcher;
        Bundle args = new Bundle();
        args.putInt(ARG_SECONDS, seconds);
        dialog.setArguments(args);
        return dialog;
    }

    public TimeWithSecondsPicker getTimePicker() {
        return mTimePicker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTimePicker = new TimeWithSecondsPicker(getActivity(), null);

        int seconds = getArguments().getInt(ARG_SECONDS);
        Calendar cal = Calendar.getInstance();
        // Splits the seconds into fields. For example, 3930 gives hour 1, minute 5 and second 30.
        cal.set(Calendar.HOUR_OF_DAY, seconds / 3600);
        cal.set(Calendar.MINUTE, (seconds / 60) % 60);
        cal.set(Calendar.SECOND, seconds % 60);
        mTimePicker.setCalender(cal);

        return new AlertDialog.Builder(getActivity())
                .setView(mTimePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored in the fragment's arguments, so the next onCreateDialog starts
                        // from this time instead of the one given to newInstance.
                        getArguments().putInt(ARG_SECONDS, mTimePicker.getDuurInSecondes());
                        // A dialog restored by the system has lost its watcher.
                        if (mWatcher != null) {
                            Calendar picked = mTimePicker.getCalendar();
                            mWatcher.onTimeChanged(picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), picked.get(Calendar.SECOND));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
