/*
 * Checked settings passed to OpenPanelClient, copied field for field from AnalyticsSdkConfig.
 */
package com.obnetor.xfdm.core.analytics

internal data class OpenPanelConfig(
    val clientId: String,
    val apiUrl: String,
    val channel: String,
    val clientSecret: String?,
    val debugLogging: Boolean,
)
