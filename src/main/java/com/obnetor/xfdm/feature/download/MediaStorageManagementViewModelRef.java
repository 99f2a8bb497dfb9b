/*
 * The same class name string as MediaStorageManagementViewModelName, in its own reassignable
 * static field.
 */
package com.obnetor.xfdm.feature.download;

public abstract class MediaStorageManagementViewModelRef {
    public static String className = "com.obnetor.xfdm.feature.download.MediaStorageManagementViewModel";
}
