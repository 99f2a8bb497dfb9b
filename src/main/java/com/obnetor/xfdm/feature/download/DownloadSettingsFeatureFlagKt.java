/*
 * Download settings flag; isEnabled returns the constant true and takes no inputs.
 */
package com.obnetor.xfdm.feature.download;

public abstract class DownloadSettingsFeatureFlagKt {
    public static boolean isEnabled() {
        return true;
    }
}
