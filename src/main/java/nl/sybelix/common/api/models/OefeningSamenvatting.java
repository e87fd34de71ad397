/*
 * One exercise: type, title, duration in seconds and intensity.
 */
package nl.sybelix.common.api.models;

public class OefeningSamenvatting {
    public int Type;
    public String Titel;
    public int DuurInSecondes;
    public int Intensiteit;
}
