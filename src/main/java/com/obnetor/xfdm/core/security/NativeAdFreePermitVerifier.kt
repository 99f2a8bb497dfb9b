/*
 * Asks the native library to verify an Ad-Free permit against the expected account and
 * installation, and maps its reply onto an AdFreePermitDecision. A two-field reply starting with 0
 * is a native rejection, translated by parseRejection. An eleven-field reply starting with 1 is
 * re-validated and becomes a Verified grant or denial. Any other shape, or any field failing its
 * check, is Malformed, and a throw from the native call is Unavailable.
 */
package com.obnetor.xfdm.core.security

import adfree.AdFreePermit
import adfree.AdFreePermitDecision
import com.obnetor.xfdm.domain.model.adfree.AdFreePermitRejection
import com.obnetor.xfdm.domain.repository.ServiceUrlResolver
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Verifies Ad-Free permits through the native library and parses its pipe-separated answer.
 */
@Singleton
class NativeAdFreePermitVerifier @Inject constructor() : ServiceUrlResolver {
    /**
     * Returns a decision on every path instead of throwing; only a fully checked eleven-field
     * reply yields Verified.
     */
    override fun resolveUrl(
        permit: String,
        expectedAccountId: String,
        expectedInstallationId: String,
    ): AdFreePermitDecision {
        // Any throwable from the native call, a missing library included, counts as Unavailable.
        val response =
            runCatching {
                AdFreePermitNativeBridge.verify(
                    permit = permit,
                    expectedAccountId = expectedAccountId,
                    expectedInstallationId = expectedInstallationId,
                )
            }.getOrElse { return AdFreePermitDecision.Rejected(AdFreePermitRejection.Unavailable) }

        // split keeps empty fields, so an empty slot still counts toward eleven and then fails its
        // own check, while a stray pipe changes the count and lands in the final Malformed branch.
        val fields = response.split('|')
        return when {
            // "0|reason": rejected by the native side.
            fields.size == 2 && fields[0] == "0" ->
                AdFreePermitDecision.Rejected(parseRejection(fields[1]))

            // "1|outcome|detail|accountId|installationId|accountVersion|issuedAt|refreshAfter|validUntil|jti|keyId"
            fields.size == 11 && fields[0] == "1" -> {
                val outcome = fields[1]
                val detail = fields[2]
                val accountId = fields[3]
                val installationId = fields[4]
                // Numeric fields become null on non-digit text or Long overflow, and shapeValid
                // then rejects them.
                val accountVersion = fields[5].toLongOrNull()
                val issuedAt = fields[6].toLongOrNull()
                val refreshAfter = fields[7].toLongOrNull()
                val validUntil = fields[8].toLongOrNull()
                val jti = fields[9]
                val keyId = fields[10]
                // Example: accountVersion 3, issuedAt 1000 and refreshAfter 1600 pass;
                // refreshAfter 1000 fails because it must be strictly later than issuedAt.
                // Account, installation and jti must be lowercase canonical UUIDs, and keyId must
                // be 1 to 31 characters.
                val shapeValid =
                    accountId.matches(UUID_PATTERN) &&
                        installationId.matches(UUID_PATTERN) &&
                        jti.matches(UUID_PATTERN) &&
                        keyId.isNotEmpty() && keyId.length <= 31 &&
                        accountVersion != null && accountVersion > 0L &&
                        issuedAt != null && issuedAt > 0L &&
                        refreshAfter != null && refreshAfter > issuedAt &&
                        validUntil != null
                // Every field is re-checked before a permit is built from it.
                if (!shapeValid) {
                    AdFreePermitDecision.Rejected(AdFreePermitRejection.Malformed)
                } else when (outcome) {
                    "grant" -> when {
                        // A subscription needs validUntil strictly after issuedAt: issuedAt 1000
                        // with validUntil 5000 grants, while validUntil 1000 is Malformed.
                        detail == "subscription" && validUntil != null && validUntil > issuedAt ->
                            AdFreePermit
                                .Granted(
                                    keyId = keyId,
                                    jti = jti,
                                    accountId = accountId,
                                    installationBinding = installationId,
                                    accountVersion = accountVersion,
                                    issuedAtEpochSeconds = issuedAt,
                                    refreshAfterEpochSeconds = refreshAfter,
                                    kind = AdFreePermit.Granted.Kind.Subscription(validUntil),
                                ).toSuccess()
                        // A permanent grant needs validUntil exactly 0; any other value, or an
                        // unknown detail, is Malformed.
                        detail == "permanent" && validUntil == 0L ->
                            AdFreePermit
                                .Granted(
                                    keyId = keyId,
                                    jti = jti,
                                    accountId = accountId,
                                    installationBinding = installationId,
                                    accountVersion = accountVersion,
                                    issuedAtEpochSeconds = issuedAt,
                                    refreshAfterEpochSeconds = refreshAfter,
                                    kind = AdFreePermit.Granted.Kind.Permanent,
                                ).toSuccess()
                        else -> AdFreePermitDecision.Rejected(AdFreePermitRejection.Malformed)
                    }
                    "deny" ->
                        when {
                            // A denial needs a snake_case reason code and validUntil 0: detail
                            // abc_1 with validUntil 0 yields Denied, while Abc or validUntil 5 is
                            // Malformed.
                            detail.isEmpty() || !detail.matches(CODE_PATTERN) || validUntil != 0L ->
                                AdFreePermitDecision.Rejected(AdFreePermitRejection.Malformed)
                            else ->
                                AdFreePermit
                                    .Denied(
                                        keyId = keyId,
                                        jti = jti,
                                        accountId = accountId,
                                        installationBinding = installationId,
                                        accountVersion = accountVersion,
                                        issuedAtEpochSeconds = issuedAt,
                                        refreshAfterEpochSeconds = refreshAfter,
                                        reason = detail,
                                    ).toSuccess()
                        }
                    else -> AdFreePermitDecision.Rejected(AdFreePermitRejection.Malformed)
                }
            }

            else -> AdFreePermitDecision.Rejected(AdFreePermitRejection.Malformed)
        }
    }

    /**
     * Maps the native rejection token onto AdFreePermitRejection; unknown tokens count as malformed.
     */
    private fun parseRejection(token: String): AdFreePermitRejection =
        when (token) {
            "malformed" -> AdFreePermitRejection.Malformed
            "too_large" -> AdFreePermitRejection.TooLarge
            "installation_mismatch" -> AdFreePermitRejection.InstallationMismatch
            "account_mismatch" -> AdFreePermitRejection.AccountMismatch
            "bad_signature" -> AdFreePermitRejection.BadSignature
            "unknown_key" -> AdFreePermitRejection.UnknownKey
            else -> AdFreePermitRejection.Malformed
        }

    /**
     * Grants and denials alike are wrapped as Verified; the outcome is carried by the permit type.
     */
    private fun AdFreePermit.toSuccess(): AdFreePermitDecision =
        AdFreePermitDecision.Verified(this)

    companion object {
        // Only the lowercase 8-4-4-4-12 hex form matches; uppercase or braced UUIDs fail.
        private val UUID_PATTERN =
            Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        /** Lowercase snake_case, up to 31 characters. */
        private val CODE_PATTERN = Regex("^[a-z][a-z0-9_]{0,30}$")
    }
}
