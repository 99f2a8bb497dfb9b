/*
 * Holds the same WatchTogetherViewModel class name string as WatchTogetherViewModelKey.
 */
package com.obnetor.xfdm.feature.play.watchtogether;

public abstract class WatchTogetherViewModelTag {
    public static String viewModelClassName = "com.obnetor.xfdm.feature.play.watchtogether.WatchTogetherViewModel";
}
