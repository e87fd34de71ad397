/*
 * Names a participant by chip code and external id, with the clicked position as a boxed Integer
 * that may therefore be null.
 */
package nl.jalnedex.mmt.interfaces.events.live;

public class ParticipantToDisplayEvent {

    public String ChipCode;
    public String externalId;
    public Integer PositionClicked;

    public ParticipantToDisplayEvent(String chipCode, String externalId, Integer positionCLicked) {
        this.ChipCode = chipCode;
        this.externalId = externalId;
        this.PositionClicked = positionCLicked;
    }
}
