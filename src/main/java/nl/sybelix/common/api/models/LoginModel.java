/*
 * Login result: a success flag, status, error message, user identity and the account status.
 */
package nl.sybelix.common.api.models;

public class LoginModel {

    public boolean IsOk;
    public int Status;
    public String ErrorMessage;
    public String Naam;

    public String UserGuid;
    public String UserName;
    public boolean IsNewUser;
    public AccountStatusModel AccountStatus;
}
