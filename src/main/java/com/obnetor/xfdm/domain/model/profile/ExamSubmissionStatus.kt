package com.obnetor.xfdm.domain.model.profile

/**
 * Lists the statuses of an exam submission, parsed from lowercase wire strings by fromWireValue.
 */
enum class ExamSubmissionStatus {
    Pending,
    NeedsChanges,
    Rejected,
    Accepted,
    Published,
    Withdrawn,
    Unknown;

    companion object {
        /**
         * Matching is exact, so null, an unlisted value or a differently cased string such as
         * "Pending" gives Unknown rather than an exception.
         */
        fun fromWireValue(value: String?): ExamSubmissionStatus = when (value) {
            "pending" -> Pending
            "needs_changes" -> NeedsChanges
            "rejected" -> Rejected
            "accepted" -> Accepted
            "published" -> Published
            "withdrawn" -> Withdrawn
            else -> Unknown
        }
    }
}
