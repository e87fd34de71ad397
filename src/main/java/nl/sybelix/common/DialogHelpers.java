package nl.sybelix.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Simple AlertDialogs with an OK button. Every dialog goes through tryShowAlert, because some
 * callers pass a context that cannot show windows (a service, or an activity that is finishing).
 */
public class DialogHelpers {

    private static final String TAG = "DialogHelpers";

    public static void showMessagebox(Context context, String title, String message) {
        tryShowAlert(builder(context, title, message).create());
    }

    /**
     * An error message; showFoutMelding is Dutch for "show error message".
     */
    public static void showFoutMelding(Context context, String title, String message) {
        showFoutMelding(context, title, message, null);
    }

    /**
     * The listener hears when the dialog closes, by OK, back or a tap outside.
     */
    public static void showFoutMelding(Context context, String title, String message, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog alert = builder(context, title, message).create();
        alert.setOnDismissListener(onDismissListener);
        tryShowAlert(alert);
    }

    /**
     * The listener runs only for the OK button; cancel just closes the dialog.
     */
    public static void showConfirmMessagebox(Context context, String title, String message, DialogInterface.OnClickListener onConfirm) {
        tryShowAlert(new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, null)
                .create());
    }

    /**
     * Shows the dialog; a context that cannot show it only gets a log line.
     */
    public static void tryShowAlert(AlertDialog alert) {
        try {
            alert.show();
        } catch (Exception e) {
            Log.e(TAG, "Could not show dialog", e);
        }
    }

    protected static AlertDialog.Builder builder(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
    }
}
