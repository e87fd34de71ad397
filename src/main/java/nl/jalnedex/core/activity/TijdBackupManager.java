/*
 * Builds an ActivitySaveModel from the application's current run data, stores it as Gson JSON in
 * the app's files directory, and later reads it back to send to the server. createBackup
 * serializes the result of runDataToModel into the file that getBackupFile picks for the run's
 * backup id. trySaveBackupOnline reads and parses such a file and hands it to saveActivityOnline,
 * which deletes the file once the server answers IsOk. getBackupIds rebuilds ids from file names,
 * and discardAllBackups deletes every file it lists; the only state is the BaseApplication given
 * to the constructor and the files on disk.
 */
package nl.jalnedex.core.activity;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.app.DefaultExceptionHandler;
import nl.jalnedex.core.interfaces.events.WearMessageEvent;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.CancelableCallback;
import nl.sybelix.common.api.models.ActivitySaveModel;
import nl.sybelix.common.api.models.TijdOpslaanModel;
import nl.sybelix.common.api.models.fundrunner.FundrunnerSummary;
import nl.sybelix.common.util.FundsCalculator;
import nl.sybelix.common.util.MathUtils;
import nl.sybelix.common.util.MoneyFormatter;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TijdBackupManager {

    private BaseApplication mApp;

    public static final String TAG = "BackupManager";

    /**
     * The prefix selects files in getBackupIds, the format adds an id to it, and the plain name is
     * the file used for a null or empty id; the plain name lacks the '_' and so never matches the
     * prefix.
     */
    public static final String BACKUP_FILE_NAME_PREFIX = "BackupJalneDex-V1_";
    public static final String BACKUP_FILE_NAME = "BackupJalneDex-V1.tmp";
    public static final String BACKUP_FILE_NAME_FORMAT = "BackupJalneDex-V1_%1$s.tmp";

    /**
     * Fills the {gesport} slot of the fundrunner message by activity id; ids missing here fall
     * back to "gesport" at the lookup.
     */
    public static final HashMap<Integer, String> sportMap = new HashMap<>();

    static {
        sportMap.put(1, "hardgelopen");
        sportMap.put(2, "gefietst");
        sportMap.put(5, "gewandeld");
        sportMap.put(6, "geskeelerd");
        sportMap.put(7, "geroeid");
        sportMap.put(8, "geschaatst");
        sportMap.put(11, "gezeild");
        sportMap.put(50, "gesport");
        sportMap.put(51, "gegolft");
        sportMap.put(52, "hond uitlaten");
        sportMap.put(99, "gesport");
    }

    public TijdBackupManager(BaseApplication app) {
        mApp = app;
    }

    /**
     * Genereert een model van de activiteit gebaseerd op de run data
     *
     * @return Activiteit als model
     */
    public ActivitySaveModel runDataToModel(boolean postToFacebook, boolean postToTwitter) {
        // Every field is read from mApp's run data and settings at call time, so the model is a
        // snapshot of the run as it stands now.
        ActivitySaveModel data = new ActivitySaveModel();
        data.userGuid = mApp.getUserGuid();
        data.afstandInMeters = mApp.getRunData().getDistance();
        data.tijdInSecondes = mApp.getRunData().getRunningTime();
        // Without an inschrijving, or without the id, these ids are sent as empty strings.
        data.parcoursId = mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().ParcoursId != null ? "" + mApp.getRunData().getInschrijving().ParcoursId : "";
        data.trainingId = mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().TrainingId != null ? "" + mApp.getRunData().getInschrijving().TrainingId : "";
        data.tijdId = mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().TijdId != null ? "" + mApp.getRunData().getInschrijving().TijdId : "";
        // These defaults are overwritten by the parameters further down, so the final flags always
        // equal the arguments.
        data.postToTwitter = false;
        data.postToFacebook = false;
        if (mApp.getRunData().emiScore != null) {
            data.emi = mApp.getRunData().emiScore.toString();
        }
        if (mApp.getRunData().uitrustingId != null) {
            data.uitrustingId = mApp.getRunData().uitrustingId.toString();
        }
        data.activiteit = mApp.getSettings().getActiviteit();
        // The start time is written as local wall-clock time without a zone; the zone travels
        // separately in startTijdOffsetMinuten.
        @SuppressLint("SimpleDateFormat")
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        data.starttijd = df.format(mApp.getRunData().getStarttime());
        data.startTijdOffsetMinuten = getOffsetOnDeviceFromUTC();

        data.metingen = getMetingen().toString();

        StringBuilder tussentijden = new StringBuilder();

        // Each interval bucket becomes "distance:time:lat:lon:alt;" with five decimals for
        // latitude and longitude; String.format uses the default locale, so the decimal separator
        // follows the device's locale.
        List<IntervalBucket> tussentijdenList = DataPointSafe.getCopyOfTussentijden();
        for (IntervalBucket ob : tussentijdenList) {
            tussentijden.append(String.format("%1$d:%2$d:%3$.5f:%4$.5f:%5$d;",
                    ob.startDistance,
                    ob.startTime,
                    MathUtils.roundWithDecimals(ob.latitude, 5),
                    MathUtils.roundWithDecimals(ob.longitude, 5),
                    MathUtils.round(ob.altitude)));
        }

        data.tussentijden = tussentijden.toString();
        data.opmerkingen = mApp.getRunData().userComments;
        data.postToFacebook = postToFacebook;
        data.postToTwitter = postToTwitter;

        // The fundrunner branch runs only when the run has an inschrijving whose summary reports
        // fundrunner data; it adds the share message and the campaign fields.
        if (mApp.getRunData().getInschrijving() != null && mApp.getRunData().getInschrijving().FundrunnerSummary.hasFundrunnerSummary()) {
            FundrunnerSummary fundrunnerData = mApp.getRunData().getInschrijving().FundrunnerSummary;

            String facebookMessageTemplate = "{afstand} {gesport} = {bedrag} donatie {goeddoel}. Dank {sponsor}! {url} #fundrunner #spon";

            // The amount comes from FundsCalculator with the campaign's price per kilometer, the
            // run distance and the campaign's maximum; the distance is formatted in kilometers.
            String message = StringFormatter.from(facebookMessageTemplate)
                    .with("afstand", RunDataFormatter.getDistanceInKmFormatted(mApp.getRunData().getDistance(), true))
                    .with("gesport", sportMap.containsKey(fundrunnerData.activiteitSummary.Id) ? sportMap.get(fundrunnerData.activiteitSummary.Id) : "gesport")
                    .with("bedrag", MoneyFormatter.getFormattedEuro(FundsCalculator.getFundrunnerYield(fundrunnerData.campagneSummary.KilometerPrijs,
                            mApp.getRunData().getDistance(), fundrunnerData.campagneSummary.MaxPrijs)))
                    .with("goeddoel", fundrunnerData.goedDoelSummary.NaamOpTwitter)
                    .with("sponsor", fundrunnerData.campagneSummary.Naam)
                    .with("url", "http://shortlink.example/go/c/" + fundrunnerData.campagneSummary.Id)
                    .toString();

            data.facebookMessage = message;
            // Replaces the activity taken from the settings, so a fundrunner run is stored under
            // the campaign's activity id.
            data.activiteit = fundrunnerData.activiteitSummary.Id;
            data.goedDoelId = fundrunnerData.goedDoelSummary.Id;
            data.sponsorCampaignId = fundrunnerData.campagneSummary.Id;
            data.campagneNaam = fundrunnerData.campagneSummary.TagOnNaam;
            data.campagneOmschrijving = fundrunnerData.campagneSummary.TagOnOmschrijving;
            data.campagneWebsite = fundrunnerData.campagneSummary.TagOnWebsite;
            data.campagneLogoUrl = fundrunnerData.campagneSummary.LogoUrl;
        }
        return data;
    }

    /**
     * Encodes each data point as eight ':'-separated fields ended by ';': distance, rounded
     * seconds, latitude and longitude at five decimals, rounded altitude, heart rate, accuracy and
     * cadence. A heart rate of -1 leaves its field empty, giving two adjacent colons, so the field
     * count stays eight.
     */
    public static StringBuilder getMetingen() {
        List<DataPoint> list = DataPointSafe.getCopyOfDataPoints();

        StringBuilder builder = new StringBuilder();
        for (DataPoint p : list) {
            builder.append(p.afstandInMeters);
            builder.append(':');
            builder.append(MathUtils.round(p.tijdInSecondes));
            builder.append(':');
            builder.append(MathUtils.roundWithDecimals(p.latitude, 5));
            builder.append(':');
            builder.append(MathUtils.roundWithDecimals(p.longitude, 5));
            builder.append(':');
            builder.append(MathUtils.round(p.altitude));
            builder.append(':');
            // Heart rate
            if (p.hartslag != -1) {
                builder.append(p.hartslag);
            }
            builder.append(':');
            // Accuracy
            builder.append(p.accuracy);
            //Cadence
            builder.append(':');
            builder.append(p.cadence);
            builder.append(';');
        }
        return builder;
    }

    /**
     * Returns at once; the backup is written on a new thread, its boolean result is dropped, and
     * exceptions are logged.
     */
    public void createBackupInBackground() {
        final Thread thread = new Thread() {

            @Override
            public void run() {
                // Errors that escape the catch below go to the application's
                // DefaultExceptionHandler instead of the thread's default handling.
                setUncaughtExceptionHandler(DefaultExceptionHandler.getInstance(mApp));
                try {
                    createBackup(false, false);
                } catch (Exception e) {
                    Log.e("Backup", e.getMessage(), e);
                }
            }
        };
        thread.start();
    }

    /**
     * Returns false without writing when the user is not logged in, and also when building the
     * model or writing the file throws.
     */
    public boolean createBackup(boolean postToFacebook, boolean postToTwitter) {
        boolean hasBackupBeenSaved = false;

        if (mApp.isLoggedIn()) {
            // No Plus account, thus no online storage. Clean up all other backups
            if (!mApp.getSettings().getHasPlusAccountSetting() || mApp.getApplicationVersion() == 201) {
                // Deleting before writing means that, in this case, only the backup written next
                // stays on disk.
                discardAllBackups();
            }
            String backupId = mApp.getRunData().getBackupId();
            Log.v(TAG, "Bezig met opslaan van backup:" + backupId);
            // The run's backup id picks the file; writing it again replaces the earlier backup of
            // the same run.
            File file = getBackupFile(backupId);

            try {
                ActivitySaveModel saveModel = runDataToModel(postToFacebook, postToTwitter);
                Gson gson = new Gson();
                String string = gson.toJson(saveModel);
                writeStringToFile(file, string);
                Log.v(TAG, "Backup opgeslagen.");
                hasBackupBeenSaved = true;
            } catch (Exception e) {
                Log.e(TAG, "Kan backup niet opslaan", e);
            }
        }
        return hasBackupBeenSaved;
    }

    /**
     * True means only that the request was sent; the server's answer arrives through the callback.
     * False when the file is absent or cannot be read or parsed.
     */
    public boolean trySaveBackupOnline(final String backupId, final CancelableCallback<TijdOpslaanModel> callback) {
        boolean success = false;
        if (hasBackup(backupId)) {
            Log.v(TAG, "Uitlezen backup: " + backupId);
            try {
                ActivitySaveModel saveModel = readAndParseBackup(backupId);
                Log.v(TAG, "Backup is uigelezen.");
                saveActivityOnline(backupId, saveModel, callback);
                success = true;
            } catch (Exception e) {
                Log.e(TAG, "Kan backup niet openen", e);
            }
        }
        return success;
    }

    /**
     * The backup is deleted only when the server answers IsOk; on a negative answer or a network
     * failure the file stays for a later attempt.
     */
    public void saveActivityOnline(final String backupId, final ActivitySaveModel saveModel, final CancelableCallback<TijdOpslaanModel> callback) {
        // Update the server with the local backup
        RetrofitApiClient.getActivityService().TijdOpslaan(saveModel, new CancelableCallback<TijdOpslaanModel>() {
            @Override
            public void onSuccess(TijdOpslaanModel result, Response response) {
                if (result.IsOk) {
                    EventBus.getDefault().post(new WearMessageEvent("messsageActivitySavedOnlineSucces", true));
                    // A null id is resolved to the current run's backup id before deleting.
                    discardBackup(backupId == null ? mApp.getRunData().getBackupId() : backupId);
                } else {
                    EventBus.getDefault().post(new WearMessageEvent("messsageActivitySavedOnlineFailed", true));
                }
                // The caller's callback runs after the event is posted and the file deleted, for
                // both IsOk outcomes.
                callback.onSuccess(result, response);
            }

            @Override
            public void onFailure(RetrofitError error) {
                Log.e(TAG, "Kan data niet online opslaan", error);
                callback.onFailure(error);
            }
        });
    }

    /**
     * Throws IOException when the file is missing; for an empty file Gson returns null rather than
     * a model.
     */
    public ActivitySaveModel readAndParseBackup(String backupId) throws IOException {
        File file = getBackupFile(backupId);
        String string = readStringFromFile(file);
        Gson gson = new Gson();
        ActivitySaveModel saveModel = gson.fromJson(string, ActivitySaveModel.class);
        return saveModel;
    }

    /**
     * Counts every file getBackupIds finds, including the one without an id.
     */
    public boolean hasBackup() {
        List<String> backups = getBackupIds();
        return backups.size() > 0;
    }

    /**
     * A null or empty id checks the file without an id, through getBackupFile.
     */
    public boolean hasBackup(String backupId) {

        File file = getBackupFile(backupId);
        try {
            return file.exists();
        } catch (Exception e) {
            Log.e(TAG, "Kan backup niet opvragen", e);
            return false;
        }
    }

    /**
     * Verwijder alle backup bestanden
     */
    public void discardAllBackups() {
        List<String> backupIds = getBackupIds();
        for (String backupId : backupIds) {
            discardBackup(backupId);
        }
    }

    /**
     * Does nothing when the file is absent; the log line follows the delete call.
     */
    public void discardBackup(String backupId) {
        if (hasBackup(backupId)) {
            File file = getBackupFile(backupId);
            try {
                file.delete();
                Log.v(TAG, "Backup verwijderd: " + backupId);
            } catch (Exception e) {
                Log.e(TAG, "Kan backup niet verwijderen", e);
            }
        }
    }

    /**
     * @return De id's van alle backups die lokaal beschikbaar zijn
     */
    public List<String> getBackupIds() {
        // The file without an id is reported as "", which getBackupFile maps back to that same
        // file, so ids from this list can be passed to discardBackup and readAndParseBackup.
        List<String> backupIds = new ArrayList<String>();
        if (hasBackup(null)) {
            // Bestanden die niet een _ bevatten hebben geen backup id
            backupIds.add("");
        }
        if (mApp.getFilesDir() != null) {
            // listFiles returns null when the directory cannot be read, which the check below
            // handles by adding nothing.
            File[] listFiles = mApp.getFilesDir().listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName() != null && pathname.getName().startsWith(BACKUP_FILE_NAME_PREFIX);
                }
            });
            if (listFiles != null) {
                for (File file : listFiles) {
                    String filename = file.getName();
                    // The id is the text between the first '_' and the first '.', so
                    // "BackupJalneDex-V1_abc.tmp" gives "abc"; an id containing '.' is cut
                    // short at that dot.
                    String backupId = filename.substring(filename.indexOf("_") + 1, filename.indexOf("."));
                    Log.i(TAG, "Found id:" + backupId);
                    backupIds.add(backupId);
                }
            }
        }
        return backupIds;
    }

    protected File getBackupFile(String backdropId) {
        File file = null;
        if (backdropId != null && backdropId.length() != 0) {
            // For example, id "abc" gives "BackupJalneDex-V1_abc.tmp"; a null or empty id
            // gives the file without an id.
            file = new File(mApp.getFilesDir(), String.format(BACKUP_FILE_NAME_FORMAT, backdropId));
        } else {
            file = new File(mApp.getFilesDir(), BACKUP_FILE_NAME);
        }
        return file;
    }

    /**
     * Returns the content of a {@code File}.
     */
    protected static String readStringFromFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes;
        try {
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        } finally {
            f.close();
        }
        return new String(bytes);
    }

    /**
     * Writes a {@code String} to a {@code File}.
     */
    protected static void writeStringToFile(File installation, String content) throws IOException {
        // FileOutputStream truncates an existing file, so each write replaces the previous backup
        // in full; the stream is closed in finally even when the write fails.
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(content.getBytes());
        } finally {
            out.close();
        }
    }

    /**
     * Converts the default time zone's offset at the moment of the call from milliseconds to
     * minutes: for UTC+2, 7200000 / 60000 = 120. Daylight saving is taken for now, not for the
     * run's start time.
     */
    public static int getOffsetOnDeviceFromUTC() {
        TimeZone tz = TimeZone.getDefault();
        int i = tz.getOffset(new Date().getTime()) / 60000;

        return i;
    }

}
