// Stand-in for Bindroid's Property (com.bindroid.utils): one end of a binding, as a getter and a setter.
package com.bindroid.utils;

/**
 * Subclasses fill getter, setter and propertyType. A getter that reads a Trackable makes the
 * binding follow that trackable.
 */
public class Property<T> {
    protected Function<T> getter;
    protected Action<T> setter;
    protected Class<?> propertyType;

    public T getValue() {
        return getter.evaluate();
    }

    public void setValue(T value) {
        setter.invoke(value);
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }
}
