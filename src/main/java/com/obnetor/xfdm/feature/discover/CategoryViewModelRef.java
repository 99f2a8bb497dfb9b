/*
 * The same class name string as CategoryViewModelName, held in its own non-final static field.
 */
package com.obnetor.xfdm.feature.discover;

public abstract class CategoryViewModelRef {
    public static String className = "com.obnetor.xfdm.feature.discover.CategoryViewModel";
}
