/*
 * Lists the states a single diagnostic step can move through.
 */
package com.obnetor.xfdm.domain.model.diagnostics

enum class DiagnosticOutcome {
    Pending,
    Running,
    Passed,
    Failed,
    Skipped
}
