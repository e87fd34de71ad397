/*
 * Public-field holder for activity figures: distance and speed as strings with units, heart rate,
 * state codes, running time and interval progress texts.
 */
package nl.jalnedex.core.interfaces.events;

public class WearActivityDataEvent
{
    public String Distance;
    public String DistanceUnit;
    public String Speed;
    public String SpeedUnit;
    public int HeartRate;
    public int State;
    public int PausedState;
    public long RunningTime;
    public long IntervalProgress;
    public int IntervalProgressMax;

    public String IntervalSmallCounterSubText;
    public String IntervalBigCounterText;
    public String IntervalOfOefeningText;
}
