/*
 * Holds live-tracking status and cheer details.
 */
package nl.sybelix.common.api.models;

public class LiveModel {

    public int LiveTrackId;

    public String status;

    public String CheerMessage;
    public boolean HasCheer;
    public int CheerBron;
    public int PlayCheerSoundId;

    /**
     * True only when a message exists, contains the case-sensitive text Like, and CheerBron is 1.
     */
    public boolean IsFacebookLike() {
        return this.CheerMessage != null && this.CheerMessage.contains("Like") && this.CheerBron == 1;
    }
}
