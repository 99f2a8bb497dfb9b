/*
 * Holds a fully qualified class name in a non-final static String.
 */
package com.obnetor.xfdm.feature.notification;

public abstract class NotificationViewModelAlias {
    public static String viewModelClassName = "com.obnetor.xfdm.feature.notification.NotificationViewModel";
}
