/*
 * Pairs a step identifier with its outcome and an optional detail, which is null unless given.
 */
package app.diagnostics

import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticOutcome
import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticStepId

data class DiagnosticStep(
    val id: DiagnosticStepId,
    val outcome: DiagnosticOutcome,
    val detail: DiagnosticDetail? = null,
)
