/*
 * String constants naming view properties, each value equal to its own field name.
 */
package nl.jalnedex.bindroid;

public class ViewProperty {
    public static final String Max = "Max";
    public static final String Progress = "Progress";
    public static final String Text = "Text";
    public static final String Visibility = "Visibility";
}
