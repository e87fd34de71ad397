// Stand-in for Bindroid's ObjectUtilities (com.bindroid.utils).
package com.bindroid.utils;

public class ObjectUtilities {
    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
