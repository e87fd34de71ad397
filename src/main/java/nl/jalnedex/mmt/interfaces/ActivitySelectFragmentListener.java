/*
 * Reports the view holder of a selected list item to a listener.
 */
package nl.jalnedex.mmt.interfaces;

import nl.jalnedex.mmt.fragments.activity.select.ActivitySelectBaseFragmentBase;

public interface ActivitySelectFragmentListener
{
    void ListItemSelected(ActivitySelectBaseFragmentBase.ViewHolder viewHolder);
}
