/*
 * Receives change callbacks from an IObservable, together with the causing changes.
 */
package nl.jalnedex.bindroid.commands;

import java.util.Collection;

public interface Observer
{
    public void onPropertyChanged(IObservable<?> obj, Collection<Object> causingChanges);
}
