/*
 * The same class name string as DiscoverViewModelName, kept in a separate public static field.
 */
package com.obnetor.xfdm.feature.discover;

public abstract class DiscoverViewModelRef {
    public static String className = "com.obnetor.xfdm.feature.discover.DiscoverViewModel";
}
