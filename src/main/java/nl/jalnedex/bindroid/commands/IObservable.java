/*
 * Declares a typed observable value: holders set or read it, observers subscribe and unsubscribe,
 * and change notifications may carry the collection of changes that caused them.
 */
package nl.jalnedex.bindroid.commands;

import java.util.Collection;

public interface IObservable<T> {
    void set(T object);

    void set(T object, Collection<Object> causingChanges);

    void _setObject(Object object, Collection<Object> causingChanges);

    T get();

    boolean isNull();

    public void subscribe(Observer observer);

    public void unsubscribe(Observer observer);

    public Observer[] getAllObservers();

    public void notifyChanged();

    public void notifyChanged(Object propertyOfSender);

    public void notifyChanged(Collection<Object> causingChanges);

    public Class<T> getType();
}
