/*
 * Carries one heart-rate reading, as a float, set at construction.
 */
package nl.jalnedex.core.interfaces.events;

public class WearActivityHeartrateEvent
{
    public float heartRate;

    public WearActivityHeartrateEvent(float heartRate)
    {
        this.heartRate = heartRate;
    }
}
