/*
 * Lists report reasons, each tied to a lowercase snake_case code.
 */
package com.obnetor.xfdm.domain.model.play

enum class BrasaNexReason(val code: String) {
    Unplayable("unplayable"),
    Slow("slow"),
    NoDanmaku("no_danmaku"),
    StaleUpdate("stale_update"),
    AvIssue("av_issue"),
    Subtitle("subtitle"),
    WrongSource("wrong_source"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match with no default, so null, "Slow" or any unknown code gives
         * null.
         */
        fun parse(raw: String?): BrasaNexReason? = entries.firstOrNull { it.code == raw }
    }
}
