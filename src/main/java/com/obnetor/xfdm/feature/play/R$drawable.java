/*
 * Holds a drawable resource id in a non-final static int.
 */
package com.obnetor.xfdm.feature.play;

public final class R$drawable {
    public static int video_enhancement_sample = 2131231907;

    private R$drawable() { }
}
