/*
 * Keeps a fully qualified class name in a reassignable static String field.
 */
package com.obnetor.xfdm.feature.notification;

public abstract class NotificationViewModelRef {
    public static String viewModelClassName = "com.obnetor.xfdm.feature.notification.NotificationViewModel";
}
