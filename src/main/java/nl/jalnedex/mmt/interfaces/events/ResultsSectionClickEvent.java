/*
 * Carries the url of a clicked results section; the url is final.
 */
package nl.jalnedex.mmt.interfaces.events;

public class ResultsSectionClickEvent {

    public final String url;

    public ResultsSectionClickEvent(String url){
        this.url = url;
    }
}
