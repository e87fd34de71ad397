/*
 * Callbacks reporting whether saving an activity succeeded or failed.
 */
package nl.jalnedex.core.interfaces;

public interface ActivitySaveListener
{
    public void activitySavedSucces();
    public void activitySavedFailed();
}
