/*
 * Keeps a fully qualified class name in a reassignable static String field.
 */
package com.obnetor.xfdm.feature.play;

public abstract class PlayServiceStatusViewModelRef {
    public static String viewModelClassName = "com.obnetor.xfdm.feature.play.PlayServiceStatusViewModel";
}
