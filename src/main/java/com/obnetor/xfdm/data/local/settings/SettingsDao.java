/*
 * Suspend-style read, save and clear of settings held as a JSON payload.
 */
package com.obnetor.xfdm.data.local.settings;

import kotlin.coroutines.Continuation;

public interface SettingsDao {
    Object clear(Continuation continuation);

    Object getSettings(Continuation continuation);

    Object saveSetting(String payloadJson, Continuation continuation);
}
