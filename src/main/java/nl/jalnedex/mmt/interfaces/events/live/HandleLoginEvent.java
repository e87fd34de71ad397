package nl.jalnedex.mmt.interfaces.events.live;

import nl.sybelix.common.api.models.Event.leaderboards.Registration;

public class HandleLoginEvent {

    public boolean isSearching;
    public boolean clickedListItem;
    public boolean showTrackMe;
    /**
     * -1 means no position was given; only the five-argument constructor sets it.
     */
    public int listPositionClicked = -1;
    public Registration registration;

    /*
        isSearching --> true if user clicked searched item and it needs to open then track me dialog
        clickedListItem --> true if usery clicked listviewitem
    */
    public HandleLoginEvent(boolean isSearching, boolean clickedListItem, boolean showTrackMe) {
        // This constructor leaves registration null and listPositionClicked at -1.
        this.isSearching = isSearching;
        this.clickedListItem = clickedListItem;
        this.showTrackMe = showTrackMe;
    }

    public HandleLoginEvent(boolean isSearching, boolean clickedListItem, boolean showTrackMe, int positionClicked, Registration foundRegistration) {
        this.isSearching = isSearching;
        this.clickedListItem = clickedListItem;
        this.showTrackMe = showTrackMe;
        this.listPositionClicked = positionClicked;
        this.registration = foundRegistration;
    }

}
