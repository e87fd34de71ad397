/*
 * Carries a text message plus a flag telling whether it should reach other devices.
 */
package nl.jalnedex.core.interfaces.events;

public class WearMessageEvent
{
    public String Message;
    public boolean SendToOtherDevices;

    public WearMessageEvent(String message, boolean sendToOtherDevices)
    {
        Message = message;
        SendToOtherDevices = sendToOtherDevices;
    }
}
