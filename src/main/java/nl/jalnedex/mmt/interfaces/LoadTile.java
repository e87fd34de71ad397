/*
 * Callback receiving a fragment together with the current event tile summary.
 */
package nl.jalnedex.mmt.interfaces;

import android.support.v4.app.Fragment;

import nl.jalnedex.core.api.models.EventConfigurationModel;

public interface LoadTile
{
    void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary currentTile);
}
