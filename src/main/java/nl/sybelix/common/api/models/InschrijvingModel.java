/*
 * A description with exercise summaries and waypoints; both lists start empty rather than null.
 */
package nl.sybelix.common.api.models;

import java.util.ArrayList;
import java.util.List;

public class InschrijvingModel {
    public String Omschrijving;
    public List<OefeningSamenvatting> Oefeningen = new ArrayList<OefeningSamenvatting>();
    public List<Object> Waypoints = new ArrayList<Object>();
}
