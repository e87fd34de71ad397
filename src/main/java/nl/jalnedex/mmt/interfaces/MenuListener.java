/*
 * Callback receiving the navigation menu item that was selected.
 */
package nl.jalnedex.mmt.interfaces;

import nl.jalnedex.core.ui.Navigation;

public interface MenuListener
{
    void MenuItemSelected(Navigation.MenuItems menuItem);
}
