/*
 * Reports an uncaught exception to the server, saves a backup when a run is in progress, and then
 * passes the exception on to the handler that was the default when this one was built. The report
 * holds the app details and the stack trace of every throwable in the cause chain, built with
 * AppendStacktrace.
 */
package nl.jalnedex.core.app;

import android.os.Build;
import android.util.Log;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.TijdBackupManager;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.sybelix.common.api.models.ExceptionModel;
import nl.sybelix.common.api.models.GenericModel;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static DefaultExceptionHandler instance;
    private BaseApplication app;
    /**
     * Captured at construction and called last, after the report and the backup.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    private DefaultExceptionHandler(BaseApplication app) {
        //get the default handler
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The app passed on any
     * later call is ignored.
     */
    public static synchronized DefaultExceptionHandler getInstance(BaseApplication app) {
        if (instance == null) instance = new DefaultExceptionHandler(app);
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.i("exception", "sending crash report");

        String errorString = "(" + app.getAppNaam() + ", Versie: " + app.getVersie() + ", Android versie: " + Build.VERSION.SDK_INT + ", gebruikersnaam: '" + app.getUserName() + "')\r\n" + "\r\n";
        // Only the top-level message gets its own field; the messages of the causes appear only
        // inside errorString.
        String errorMessage = throwable.getMessage();
        errorString += AppendStacktrace(throwable);
        // Append the whole cause chain, keeping the original throwable for the default handler
        Throwable cause = throwable;
        // Follows getCause until it returns null, so a chain A caused by B caused by C yields
        // three blocks in that order.
        while (cause.getCause() != null) {
            cause = cause.getCause();
            errorString += AppendStacktrace(cause);
        }
        // Any exception from sending the report is caught, so the backup and the chained handler
        // below still run.
        try {
            // Sent on this thread, so the report is out before the default handler ends the process.
            GenericModel genericModel = RetrofitApiClient.getGeneralService().LogException(new ExceptionModel(app.getAppNaam(), app.getVersie(), errorString, errorMessage));
            if (genericModel.IsOk) {
                Log.i("exception", "Logged exception");
            }
        } catch (Exception ex) {
            //Logging failed, too bad
            Log.e("exception", "Error logging exception", ex);
        }
        if (app.getRunData().isRunning()) {
            TijdBackupManager backupMan = new TijdBackupManager(app);
            backupMan.createBackup(false, false);
        }
        defaultUEH.uncaughtException(thread, throwable);
    }

    public String AppendStacktrace(Throwable throwable) {
        // A null message prints as "null". With two frames the result is the name and message, a
        // blank line, then each frame after a newline, and a closing blank line.
        String errorString = throwable.getClass().getName() + ": " + throwable.getMessage() + "\n\n";

        for (int i = 0; i < throwable.getStackTrace().length; i++) {
            errorString += "\n" + throwable.getStackTrace()[i];
        }
        errorString += "\n\n";
        return errorString;
    }
}
