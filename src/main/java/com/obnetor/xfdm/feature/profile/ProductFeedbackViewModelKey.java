/*
 * Holds the ProductFeedbackViewModel class name as a public static string.
 */
package com.obnetor.xfdm.feature.profile;

public abstract class ProductFeedbackViewModelKey {
    public static String viewModelClassName = "com.obnetor.xfdm.feature.profile.ProductFeedbackViewModel";
}
