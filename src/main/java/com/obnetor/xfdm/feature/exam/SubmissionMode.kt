/*
 * The form either composes a new submission, with an optional replay notice, or revises one at an
 * expected version.
 */
package com.obnetor.xfdm.feature.exam

internal sealed interface SubmissionMode {
    data class Compose(
        val replayNotice: String? = null,
    ) : SubmissionMode

    data class Revise(
        val submissionId: String,
        val expectedVersion: Int,
    ) : SubmissionMode
}
