/*
 * Produces signed Client Trust proofs. Each request, plus the app's source directory, goes to the
 * native library on Dispatchers.Default, and the answer is parsed into ProofSucceeded or
 * ProofFailed. The key id is fetched from the native library once, on first use, and checked
 * against a fixed format. It serves as both the checker's name and the key id of each successful
 * proof.
 */
package com.obnetor.xfdm.core.security

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DefaultClientTrustProofClient @Inject constructor(
    @param:ApplicationContext private val appContext: Context,
) : SecurityChecker {
    /**
     * Concurrent first callers share one native call; a format failure throws and, since a failed
     * lazy initializer is not cached, is retried on the next access.
     */
    private val keyId: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { loadKeyId() }

    override val name: String get() = keyId

    override suspend fun verify(request: ClientTrustProofRequest): ClientTrustProofResult =
        withContext(Dispatchers.Default) {
            // Any throwable from the native call, a missing library included, becomes ProofFailed
            // with the reason toProofFailure gives for it.
            val nativeProof =
                runCatching {
                    ClientTrustNativeBridge.createSessionProof(
                        challenge = request.challenge,
                        installationId = request.installationId,
                        packageName = request.packageName,
                        versionCode = request.versionCode,
                        channel = request.channel,
                        timestampEpochSeconds = request.timestampEpochSeconds,
                        corroboratingSourceDir = appContext.applicationInfo.sourceDir.orEmpty(),
                    )
                }.getOrElse { error ->
                    return@withContext ClientTrustProofResult.ProofFailed(toProofFailure(error))
                }
            // Any throw while extracting or parsing the proof value is reported as
            // SigningUnavailable, whatever its cause.
            val proof =
                runCatching {
                    ClientTrustProofValue.parse(nativeProof.resultValue())
                }.getOrElse {
                    return@withContext ClientTrustProofResult.ProofFailed(
                        ClientTrustProofFailure.SigningUnavailable,
                    )
                }

            ClientTrustProofResult.ProofSucceeded(
                ClientTrustProof(
                    keyId = name,
                    proof = proof,
                    timestampEpochSeconds = request.timestampEpochSeconds,
                    sourceCorroboration = nativeProof.resultSourceCorroboration(),
                ),
            )
        }

    private fun loadKeyId(): String =
        ClientTrustNativeBridge.buildKeyId().also { keyId ->
            require(KEY_ID_PATTERN.matches(keyId)) { "Native Client Trust key id is invalid" }
        }

    private companion object {
        /**
         * Example: android-42-play-k1 matches; android-042-play-k1 fails because the version
         * number may not start with 0.
         */
        val KEY_ID_PATTERN = Regex(
            "^android-[1-9][0-9]{0,9}-[a-z0-9][a-z0-9-]{0,31}-[a-z0-9][a-z0-9-]{0,31}$",
        )
    }
}
