/*
 * Carries account state as public fields with no logic: a plus flag, a training-plan flag, an
 * optional event registration, body and heart-rate zone figures, a theme and a photo URL.
 */
package nl.sybelix.common.api.models;

public class AccountStatusModel {
    public boolean HasPlus;
    /**
     * Starts as true, so it stays true unless set otherwise.
     */
    public boolean isFollowingTrainingPlan = true;
    public EventRegistrationSummary EventRegistration;

    /**
     * Boxed types here can be null, which tells an unset value apart from zero.
     */
    public Integer Leeftijd;
    public Integer GewichtInKg;
    public Float LichaamsvetPercentage;
    public Boolean IsMan;
    public Integer Hartslagzone1Lower;
    public Integer Hartslagzone2Lower;
    public Integer Hartslagzone3Lower;
    public Integer Hartslagzone4Lower;
    public Integer Hartslagzone5Lower;
    public Integer MaxHartslag;
    public Integer LengteInCm;

    public String DefaultTheme;

    public String PasfotoUrl;

    public class EventRegistrationSummary {
        public int RaceId;
        public String StartNumber;
        public boolean IsValidated;
        public boolean GpsTrackingIsApproved;
    }
}
