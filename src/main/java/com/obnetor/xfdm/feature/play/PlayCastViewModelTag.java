/*
 * Holds the same PlayCastViewModel class name string as a public static field.
 */
package com.obnetor.xfdm.feature.play;

public abstract class PlayCastViewModelTag {
    public static String viewModelClassName = "com.obnetor.xfdm.feature.play.PlayCastViewModel";
}
