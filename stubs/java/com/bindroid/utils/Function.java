// Stand-in for Bindroid's Function (com.bindroid.utils): a value read on demand.
package com.bindroid.utils;

public interface Function<T> {
    T evaluate();
}
