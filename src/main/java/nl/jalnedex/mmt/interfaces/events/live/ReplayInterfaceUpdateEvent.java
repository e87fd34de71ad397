/*
 * Carries replay progress: the current value as an int and the maximum as a double.
 */
package nl.jalnedex.mmt.interfaces.events.live;

public class ReplayInterfaceUpdateEvent {

    public int currentProgress;
    public double maxProgress;

    public ReplayInterfaceUpdateEvent(int currentProgress, double maxProgress) {
        this.currentProgress = currentProgress;
        this.maxProgress = maxProgress;
    }
}
