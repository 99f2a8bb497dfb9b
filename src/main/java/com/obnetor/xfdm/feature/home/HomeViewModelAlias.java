/*
 * Holds a fully qualified class name in a non-final static String.
 */
package com.obnetor.xfdm.feature.home;

public abstract class HomeViewModelAlias {
    public static String viewModelClassName = "com.obnetor.xfdm.feature.home.HomeViewModel";
}
