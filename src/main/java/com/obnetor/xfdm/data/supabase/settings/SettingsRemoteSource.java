/*
 * One suspending call that saves app settings from an AndroidAppSettingsRequest.
 */
package com.obnetor.xfdm.data.supabase.settings;

import kotlin.coroutines.Continuation;

public interface SettingsRemoteSource {
    Object saveSettings(AndroidAppSettingsRequest request, Continuation continuation);
}
