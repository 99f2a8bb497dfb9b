/*
 * The same class name string as MediaDownloadViewModelName, stored in a separate non-final static
 * field.
 */
package com.obnetor.xfdm.feature.download;

public abstract class MediaDownloadViewModelRef {
    public static String className = "com.obnetor.xfdm.feature.download.MediaDownloadViewModel";
}
