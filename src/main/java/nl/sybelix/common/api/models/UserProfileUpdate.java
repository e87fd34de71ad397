/*
 * Pairs a numeric field code with its new text value, both set by the constructor.
 */
package nl.sybelix.common.api.models;

public class UserProfileUpdate {
    public int Field;
    public String Value;

    public UserProfileUpdate(int field, String value) {
        this.Field = field;
        this.Value = value;
    }
}
