/*
 * The media download view model's fully qualified class name, held in a non-final static field.
 */
package com.obnetor.xfdm.feature.download;

public abstract class MediaDownloadViewModelName {
    public static String className = "com.obnetor.xfdm.feature.download.MediaDownloadViewModel";
}
