/*
 * Callback contract for setting an action bar configuration and a title.
 */
package nl.sybelix.common.interfaces;

public interface ActionBarFragmentListener {
    public void setActionBarConfig(int configArray);
    public void setTitle(String title);
}
