/*
 * Request body for ContactActivity: alarm type 1 or 2 plus the GPS coordinates.
 */
package nl.jalnedex.mmt.ui.cards.customcards.UtrechtMarathon;

public class ContactModel
{
    public int alarm;
    public double latitude;
    public double longitude;
}
