/*
 * Display data for a protection notice: optional icon, tone, title, optional explanation, meta,
 * action label with callback, and two links.
 */
package com.obnetor.xfdm.feature.play

internal data class ProtectionPresentation(val icon: Int?, val tone: ProtectionTone, val title: String, val explanation: String? = null, val meta: String? = null, val action: String? = null, val onAction: (() -> Unit)? = null, val firstLink: ProtectionLink? = null, val secondLink: ProtectionLink? = null)
