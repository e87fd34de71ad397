/*
 * One time entry; every field except Id is plain text.
 */
package nl.sybelix.common.api.models;

public class TijdSamenvatting {
    public int Id;
    public String Datum;
    public String Titel;
    public String Afstand;
    public String User;
    public String Tijd;
}
