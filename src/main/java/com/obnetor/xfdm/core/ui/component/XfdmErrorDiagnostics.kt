package com.obnetor.xfdm.core.ui.component

/**
 * Data class equality compares onRecheck by lambda reference, so fresh lambdas make instances
 * unequal.
 */
data class XfdmErrorDiagnostics(
    val kicker: String,
    val code: String,
    val codeCaption: String,
    val checks: List<Check>,
    val verdict: String?,
    val onRecheck: (() -> Unit)?,
    val signature: String?,
    val details: List<Pair<String, String>>,
    val detailActions: List<XfdmCommandAction>,
    val consecutiveFailures: Int,
)
