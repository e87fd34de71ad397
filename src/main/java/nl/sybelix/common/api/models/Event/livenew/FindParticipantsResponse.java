/*
 * Holds the Registration list found by a participant search and a flag saying whether
 * registrations are available.
 */
package nl.sybelix.common.api.models.Event.livenew;

import java.util.List;

import nl.sybelix.common.api.models.Event.leaderboards.Registration;

/**
 * Model for response from FindParticipants
 */
@SuppressWarnings ("unused")
public class FindParticipantsResponse {
    public List<Registration> Registrations;
    public boolean RegistrationsAvailable;
}
