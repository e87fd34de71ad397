/*
 * Plain record of one activity to save: posting flags, time in seconds, distance in meters, start
 * time as text with a minute offset, linked IDs and campaign details, with no logic.
 */
package nl.sybelix.common.api.models;

public class ActivitySaveModel {

    public boolean postToFacebook;

    public boolean postToTwitter;

    public String facebookMessage;

    public String trainingId;

    public String tijdId;

    public long tijdInSecondes;

    public int afstandInMeters;

    public String starttijd;

    public int startTijdOffsetMinuten;

    private int bron =  6;

    public String tussentijden;

    public String metingen;

    public String emi;

    public int activiteit;

    public String uitrustingId;

    public String parcoursId;

    public String opmerkingen;

    public int goedDoelId;

    public int sponsorCampaignId;

    public String campagneNaam;
    public String campagneOmschrijving;
    public String campagneLogoUrl;
    public String campagneWebsite;

    public String userGuid;
}
