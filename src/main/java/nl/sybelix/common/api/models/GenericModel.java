/*
 * Holds only a success flag.
 */
package nl.sybelix.common.api.models;

public class GenericModel {
    public boolean IsOk;
}
