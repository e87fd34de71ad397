/*
 * Setup callbacks taking a fragment, a delayed-start number, and interval distance, pause time and
 * activity.
 */
package nl.jalnedex.mmt.interfaces;

import android.support.v4.app.Fragment;

public interface ActivitySetupListener
{
    void InschrijvingSet(Fragment fragment);
    void DelayedStartSet(int number);
    void SelectInterval(int valueMeter, float pausedTijd, String activiteit);
}
