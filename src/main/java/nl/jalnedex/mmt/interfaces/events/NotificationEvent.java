/*
 * Holds a push message's text, type and external id; EventNotificationHandler sets showDialog to
 * true before posting it on the event bus.
 */
package nl.jalnedex.mmt.interfaces.events;

public class NotificationEvent {
    public static String NOTIFICATION_TYE_LIVEUPDATE = "livetrackingupdate";
    public boolean showDialog = false;

    public String Message;
    public String Type;
    public String externalId;

    public NotificationEvent(String notificationMessage, String notificationType, String externalId) {
        Message = notificationMessage;
        Type = notificationType;
        this.externalId = externalId;
    }
}
