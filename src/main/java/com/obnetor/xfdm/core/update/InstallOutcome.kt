/*
 * The result of an install attempt: either the artifact was applied, or a fallback is needed for a
 * stated reason.
 */
package com.obnetor.xfdm.core.update

sealed interface InstallOutcome {

    data class Applied(val artifact: DownloadedUpdateArtifact) : InstallOutcome

    data class FallbackRequired(val reason: String) : InstallOutcome
}
