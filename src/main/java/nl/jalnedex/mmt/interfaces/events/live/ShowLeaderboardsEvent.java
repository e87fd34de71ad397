/*
 * Signal object with no data; only its type carries any meaning.
 */
package nl.jalnedex.mmt.interfaces.events.live;

public class ShowLeaderboardsEvent {


    public ShowLeaderboardsEvent() {

    }
}
