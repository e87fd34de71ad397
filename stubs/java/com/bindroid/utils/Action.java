// Stand-in for Bindroid's Action (com.bindroid.utils): an action that takes one value.
package com.bindroid.utils;

public interface Action<T> {
    void invoke(T parameter);
}
