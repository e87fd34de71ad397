/*
 * Supplies a context, an Integer event id, an app name and a user name.
 */
package nl.sybelix.common.interfaces;

import android.content.Context;

public interface SocialShareConfigProvider {
    public Context getContext();
    public Integer getEventId();
    public String getAppName();
    public String getUserName();
}
