/*
 * Download storage flag; isEnabled always returns true, whatever the app's state.
 */
package com.obnetor.xfdm.feature.download;

public abstract class DownloadStorageFeatureFlagKt {
    public static boolean isEnabled() {
        return true;
    }
}
