/*
 * A cold flow of theme modes: every collect call collects the source anew, routing each snapshot
 * through a fresh ThemeModeCollector.
 */
package com.obnetor.xfdm.core.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeSource(
    private val source: Flow<Preferences>,
) : Flow<XfdmThemeMode> {
    override suspend fun collect(collector: FlowCollector<XfdmThemeMode>) {
        source.collect(ThemeModeCollector(collector))
    }
}
