/*
 * Holds only a success flag, like GenericModel.
 */
package nl.sybelix.common.api.models;

public class TijdOpslaanModel {
    public boolean IsOk;
}
