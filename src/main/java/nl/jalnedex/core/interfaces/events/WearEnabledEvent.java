/*
 * Carries one flag saying whether the wear service is enabled.
 */
package nl.jalnedex.core.interfaces.events;

public class WearEnabledEvent
{
    public boolean WearServiceEnabled;

    public WearEnabledEvent(boolean wearServiceEnabled)
    {
        WearServiceEnabled = wearServiceEnabled;
    }
}
