/*
 * Holds a success flag and an access token string.
 */
package nl.sybelix.common.api.models;

public class FacebookConnectionModel {
    public boolean IsOk;
    public String AccessToken;
}
