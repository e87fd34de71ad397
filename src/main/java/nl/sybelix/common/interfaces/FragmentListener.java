/*
 * Callbacks for replacing the fragment in a container view, optionally with four animation ids and
 * a back-stack flag, and for removing a fragment with an int result.
 */
package nl.sybelix.common.interfaces;

import android.support.v4.app.Fragment;

public interface FragmentListener {
    public void replaceFragment(int containerViewId, Fragment fragment);
    public void replaceFragment(int containerViewId, Fragment fragment, int enter, int exit, int popEnter, int popExit, boolean addToBackstack);
    public void replaceFragment(int containerViewId, Fragment fragment, boolean addToBackstack);
    public void removeFragment(Fragment fragment, int result);
}
