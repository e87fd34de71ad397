/*
 * Carries one EventMediaModel media item in a public field that the constructor sets.
 */
package nl.jalnedex.mmt.interfaces.events;

import nl.sybelix.common.api.models.Event.EventMediaModel;

public class EventMediaClickEvent {

    public EventMediaModel.EventMediaItem mediaItem;

    public EventMediaClickEvent(EventMediaModel.EventMediaItem item){
        this.mediaItem = item;
    }
}
