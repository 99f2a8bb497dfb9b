/*
 * Holds the ValraLiaInvitePreviewViewModel class name as a public static string.
 */
package com.obnetor.xfdm.feature.play.watchtogether;

public abstract class ValraLiaInvitePreviewKey {
    public static String viewModelClassName = "com.obnetor.xfdm.feature.play.watchtogether.ValraLiaInvitePreviewViewModel";
}
