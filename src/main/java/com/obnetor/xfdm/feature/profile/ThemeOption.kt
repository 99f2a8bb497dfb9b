/*
 * Pairs a theme mode with the label and hint text shown for it.
 */
package com.obnetor.xfdm.feature.profile

import com.obnetor.xfdm.core.datastore.XfdmThemeMode

internal data class ThemeOption(
    val mode: XfdmThemeMode,
    val label: String,
    val hint: String
)
