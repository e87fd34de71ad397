/*
 * Wraps one message string, set once in the constructor and read through getMessage.
 */
package nl.jalnedex.mmt.interfaces.events.live;

public class StatusMessageEvent {

    private String mMessage;

    public StatusMessageEvent(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

}
