/*
 * Wraps one message string that cannot change after construction and is read through getMessage.
 */
package nl.jalnedex.mmt.interfaces.events.live;

public class NetworkMessageEvent {

    private String message;

    public NetworkMessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
