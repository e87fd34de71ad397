/*
 * Bundles a Context, a follow flag, a registration and a follow request into one object; all four
 * are public fields, set by the only constructor.
 */
package nl.jalnedex.mmt.interfaces.events.live;

import android.content.Context;

import nl.sybelix.common.api.models.Event.leaderboards.Registration;
import nl.sybelix.common.api.models.Event.livenew.FollowRequest;

public class FollowRequestEvent {

    public Context context;
    public boolean follow;
    public Registration registration;
    public FollowRequest followRequest;

    public FollowRequestEvent(Context context, boolean follow, Registration registration, FollowRequest followRequest) {
        this.context = context;
        this.follow = follow;
        this.registration = registration;
        this.followRequest = followRequest;
    }

}
