/*
 * Saves and restores the ExternalIds of followed participants as a string set under
 * "externalIdSet" in the default SharedPreferences; LiveTrackingManager writes it in onPause and
 * reads it back in onResume.
 */
package nl.jalnedex.mmt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import nl.sybelix.common.api.models.Event.leaderboards.Registration;

public class LiveTrackingSettingsHelper {

    /**
     * Returns null when nothing has been saved yet.
     */
    public static Set<String> getExternalIdsFromSettings(Context baseContext) {
        Set<String> externalIdSet = PreferenceManager
                .getDefaultSharedPreferences(baseContext)
                .getStringSet("externalIdSet", null);
        return externalIdSet;
    }

    public static void saveExternalIdsToSettings(Context context, ArrayList<Registration> mCurrentlyTrackingParticipants) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A new set is built each time, so duplicate ids collapse and the list order is not kept;
        // apply writes in the background.
        Set<String> externalIdSet = new HashSet<>();
        for (Registration mSearchResultParticipant : mCurrentlyTrackingParticipants) {
            externalIdSet.add(mSearchResultParticipant.ExternalId);
        }
        sp.edit().putStringSet("externalIdSet", externalIdSet).apply();
    }
}
