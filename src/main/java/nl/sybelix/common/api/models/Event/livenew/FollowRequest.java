package nl.sybelix.common.api.models.Event.livenew;

/**
 * Model for FollowRequest
 */
public class FollowRequest {
    /**
     * Boxed Boolean, so leaving it null is distinct from an explicit false.
     */
    public Boolean SharePushNotification;
}
