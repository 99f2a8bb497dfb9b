/*
 * Maps issue status codes to states and marks which states count as finished.
 */
package com.obnetor.xfdm.domain.model.feedback

enum class ProductIssueStatus(val code: String) {
    Open("open"),
    Investigating("investigating"),
    Confirmed("confirmed"),
    Planned("planned"),
    InProgress("in_progress"),
    Resolved("resolved"),
    NotPlanned("not_planned"),
    Closed("closed"),
    Merged("merged");

    /**
     * True only for Resolved, NotPlanned, Closed and Merged. A new set is built on every read.
     */
    val isTerminal: Boolean
        get() = setOf(Resolved, NotPlanned, Closed, Merged).contains(this)

    companion object {
        // Unknown codes fall back to Open.
        fun fromCode(code: String): ProductIssueStatus =
            entries.firstOrNull { it.code == code } ?: Open
    }
}
