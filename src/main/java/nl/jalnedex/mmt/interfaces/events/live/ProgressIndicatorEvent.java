/*
 * Carries one flag, isRunning, copied from the constructor's show argument.
 */
package nl.jalnedex.mmt.interfaces.events.live;

public class ProgressIndicatorEvent {
    public boolean isRunning;

    public ProgressIndicatorEvent(boolean show) {
        isRunning = show;
    }
}
