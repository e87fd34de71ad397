/*
 * Receives key-down events and menu back presses, answering each with a Boolean.
 */
package nl.jalnedex.mmt.interfaces;

import android.view.KeyEvent;

public interface ActivityKeyListener
{
    Boolean onKeyListenerDown(int keyCode, KeyEvent event);
    Boolean onMenuBackDown();
}
