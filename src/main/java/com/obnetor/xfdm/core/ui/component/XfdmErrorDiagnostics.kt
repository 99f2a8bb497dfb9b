package com.obnetor.xfdm.core.ui.component

/**
 * Data class equality compares onRecheck by lambda reference, so fresh lambdas make instances
 * unequal.
 */
data class XfdmErrorDiagnostics(
    val kicker: String,
    val code: String,
    val codeCaption: String,
    val checks: List<XfdmErrorCheck>,
    val verdict: String?,
    val onRecheck: (() -> Unit)?,
    val signature: String?,
    val details: List<TechnicalRow>,
    val detailActions: List<XfdmErrorAction>,
    val consecutiveFailures: Int,
)

/** One self-check row: what was checked, its result text and its tone. */
data class XfdmErrorCheck(
    val label: String,
    val result: String,
    val tone: XfdmErrorTone,
)

/** One label/value line of the technical details (BUILD, AT, STATUS, endpoints). */
data class TechnicalRow(
    val label: String,
    val value: String,
)

/** A labelled action on an error screen (copy diagnostics, open the status web page ...). */
data class XfdmErrorAction(
    val text: String,
    val onClick: () -> Unit,
)
