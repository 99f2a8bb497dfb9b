/*
 * The same class name string as MediaDownloadPickerViewModelName, stored in its own mutable static
 * field.
 */
package com.obnetor.xfdm.feature.download;

public abstract class MediaDownloadPickerViewModelRef {
    public static String className = "com.obnetor.xfdm.feature.download.MediaDownloadPickerViewModel";
}
