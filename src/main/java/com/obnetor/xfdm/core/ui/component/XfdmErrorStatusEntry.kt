package com.obnetor.xfdm.core.ui.component

/**
 * The summary and webFallback may be null; onOpen is always required.
 */
data class XfdmErrorStatusEntry(
    val label: String,
    val monitors: List<StatusChip>,
    val summary: String?,
    val webFallback: XfdmErrorAction?,
    val onOpen: () -> Unit,
)

/** Other names the screens give the status entry of an error page. */
typealias ButtonStyle = XfdmErrorStatusEntry
typealias ErrorViewStyle = XfdmErrorStatusEntry
typealias XfdmErrorStyle = XfdmErrorStatusEntry
typealias XfdmPrimaryQuickActionEntry = XfdmErrorStatusEntry
