// Stand-in for Bindroid's BindingMode (com.bindroid): which way a binding carries values.
package com.bindroid;

public enum BindingMode {
    ONE_WAY,
    TWO_WAY
}
