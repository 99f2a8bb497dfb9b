/*
 * Named checker that suspends while turning a proof request into its result.
 */
package com.obnetor.xfdm.core.security

interface SecurityChecker {
    suspend fun verify(request: ClientTrustProofRequest): ClientTrustProofResult

    val name: String
}
