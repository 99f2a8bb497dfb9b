/*
 * The same class name as AnimeDetailViewModelName, held in its own non-final static field.
 */
package com.obnetor.xfdm.feature.detail;

public abstract class AnimeDetailViewModelRef {
    public static String className = "com.obnetor.xfdm.feature.detail.AnimeDetailViewModel";
}
