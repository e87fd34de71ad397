/*
 * Lets a fragment set its host's title and action bar configuration.
 */
package com.sybelix.trainingplans.interfaces;

public interface ActionBarFragmentListener {
    public void setTitle(String title);
    public void setActionBarConfig(final int config);
}
