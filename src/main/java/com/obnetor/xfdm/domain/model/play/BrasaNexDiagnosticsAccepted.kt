/*
 * Lists diagnostics acceptance levels, each keyed by a lowercase code.
 */
package com.obnetor.xfdm.domain.model.play

enum class BrasaNexDiagnosticsAccepted(val code: String) {
    Accepted("accepted"),
    Partial("partial"),
    Ignored("ignored"),
    Absent("absent"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match; null or an unmatched code gives Absent.
         */
        fun parse(raw: String?): BrasaNexDiagnosticsAccepted =
            entries.firstOrNull { it.code == raw } ?: Absent
    }
}
