package com.obnetor.xfdm.domain.model.play

enum class BrasaNexIssueStatus(val code: String) {
    Observing("observing"),
    Investigating("investigating"),
    Resolved("resolved"),
    NoAnomaly("no_anomaly"),
    ;

    companion object {
        /**
         * "monitoring" gives Investigating, "closed" gives Resolved; anything else unmatched, or
         * null, gives null.
         */
        fun parse(raw: String?): BrasaNexIssueStatus? =
            if (raw == "monitoring") Investigating else if (raw == "closed") Resolved else entries.firstOrNull { it.code == raw }
    }
}
