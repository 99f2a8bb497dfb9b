/*
 * Turns the raw JSON body of an app update check into a validated AppUpdateRemoteResponse, or
 * throws. parse first decodes the body as a rejection envelope and throws
 * AppUpdateRemoteRejectedException on an explicit rejection. Otherwise it decodes the full
 * response, maps the decision and related strings to enums, checks that the flags agree with the
 * decision, and validates any release through toRelease. It then computes an absolute expiry epoch
 * from the validity timestamps or a fallback TTL. Failed checks throw IllegalArgumentException
 * from require, or IllegalStateException from error.
 */
package com.obnetor.xfdm.data.supabase.update

import com.obnetor.xfdm.core.update.ConfiguredUpdateOrigin
import app.timestamps.IsoTimestampParser
import javax.inject.Inject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class AppUpdateResponseParser @Inject constructor() {
    /**
     * Any schemaVersion other than 2 or 3 fails the check in parse.
     */
    private val supportedSchemaVersions = setOf(2, 3)
    /**
     * Between 2 and 80 characters of upper-case letters, digits and underscores, such as
     * UP_TO_DATE.
     */
    private val reasonCodePattern = Regex("^[A-Z0-9_]{2,80}$")
    /**
     * 1 to 32 characters, starting with a lower-case letter or digit; upper case never matches.
     */
    private val channelPattern = Regex("^[a-z0-9][a-z0-9_-]{0,31}$")
    /**
     * Only lower-case hex matches, so an upper-case digest is rejected.
     */
    private val sha256Pattern = Regex("^[0-9a-f]{64}$")
    /**
     * coerceInputValues lets an explicit null or unknown enum value fall back to a property
     * default where the DTO declares one.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    fun parse(rawJson: String, nowEpochSecond: Long): AppUpdateRemoteResponse {
        // The same body is decoded twice: first only as a rejection envelope, so rejection errors
        // are reported before the full response shape is required. Only an explicit false counts
        // as a rejection.
        val rejection = json.decodeFromString(AppUpdateRejectionDto.serializer(), rawJson)
        if (rejection.ok == false) {
            // Any other error string, including a missing one, maps to InvalidClientRequest.
            val reason = if (rejection.error == "invalid_installation_id") {
                AppUpdateRemoteRejection.InvalidInstallationId
            } else {
                AppUpdateRemoteRejection.InvalidClientRequest
            }
            throw AppUpdateRemoteRejectedException(reason)
        }
        val dto = json.decodeFromString(CheckAppUpdateResponseDto.serializer(), rawJson)
        require(dto.schemaVersion in supportedSchemaVersions) { "Unsupported app update schema" }
        require(dto.ok) { "App update RPC rejected its request" }
        require(dto.reasonCode.matches(reasonCodePattern)) { "Invalid app update reason code" }
        // Unknown strings throw instead of falling back to a default decision.
        val decision = when (dto.decision) {
            "none" -> RemoteAppUpdateDecision.None
            "optional" -> RemoteAppUpdateDecision.Optional
            "required" -> RemoteAppUpdateDecision.Required
            "blocked" -> RemoteAppUpdateDecision.Blocked
            else -> error("Unknown app update decision")
        }
        // A null value is accepted for every decision; nothing ties it to Required.
        val requiredBy = when (dto.requiredBy) {
            null -> null
            "capability" -> RemoteAppUpdateRequiredBy.Capability
            "integrity" -> RemoteAppUpdateRequiredBy.Integrity
            "deployment" -> RemoteAppUpdateRequiredBy.Deployment
            "deployment_and_capability" -> RemoteAppUpdateRequiredBy.DeploymentAndCapability
            else -> error("Unknown app update requirement source")
        }
        val recoveryAction = when (dto.recoveryAction) {
            null -> null
            "update" -> RemoteAppUpdateRecoveryAction.Update
            "reinstall_official" -> RemoteAppUpdateRecoveryAction.ReinstallOfficial
            "contact_support" -> RemoteAppUpdateRecoveryAction.ContactSupport
            else -> error("Unknown app update recovery action")
        }
        val release = dto.release?.toRelease()
        // Blocked, for example, must carry updateAvailable false and forceUpdate true.
        require(dto.updateAvailable == (decision == RemoteAppUpdateDecision.Optional || decision == RemoteAppUpdateDecision.Required)) {
            "Inconsistent update_available"
        }
        require(dto.forceUpdate == (decision == RemoteAppUpdateDecision.Required || decision == RemoteAppUpdateDecision.Blocked)) {
            "Inconsistent force_update"
        }
        // Optional and Required need a release, None forbids one, and Blocked accepts either.
        require(decision !in setOf(RemoteAppUpdateDecision.Optional, RemoteAppUpdateDecision.Required) || release != null) {
            "$decision response must include a release"
        }
        require(decision != RemoteAppUpdateDecision.None || release == null) {
            "No-update response must not include a release"
        }
        require(dto.minimumVersionCode == null || dto.minimumVersionCode > 0) { "Invalid minimum version code" }
        // When recoveryAvailable is false, any recovery action, or none, passes.
        require(!dto.recoveryAvailable || recoveryAction == RemoteAppUpdateRecoveryAction.ReinstallOfficial) {
            "Recovery availability must point to official reinstall"
        }
        // A server TTL takes precedence over the decision defaults. Without one, None with
        // UP_TO_DATE gives 14400 s, while None with any other reason gives 3600 s.
        val cacheTtl = dto.cacheTtlSeconds
            ?: when (decision) {
                RemoteAppUpdateDecision.Blocked, RemoteAppUpdateDecision.Required -> FORCED_TTL_SECONDS
                RemoteAppUpdateDecision.Optional -> OPTIONAL_TTL_SECONDS
                RemoteAppUpdateDecision.None -> when (dto.reasonCode) {
                    "UP_TO_DATE", "NO_COMPATIBLE_OPTIONAL_RELEASE" -> LONG_TTL_SECONDS
                    else -> DEFAULT_TTL_SECONDS
                }
            }
        // Checked even when validUntil later makes the TTL unused.
        require(cacheTtl in MIN_TTL_SECONDS..MAX_TTL_SECONDS) { "Invalid app update cache TTL" }

        // Example: server time 1000, validUntil 1300 and local now 5000 give an expiry of 5300.
        // Without server time validUntil is used as is, and without validUntil the expiry is now
        // plus the TTL.
        val serverEpoch = dto.serverTime?.let { IsoTimestampParser.parseOrThrow(it).epochSecond }
        val validUntilEpoch = dto.validUntil?.let { IsoTimestampParser.parseOrThrow(it).epochSecond }
        // With a server time, the remaining validity is shifted onto the local clock.
        val expires = validUntilEpoch?.let { validUntil ->
            serverEpoch?.let { nowEpochSecond + (validUntil - it) } ?: validUntil
        } ?: (nowEpochSecond + cacheTtl)
        // Catches a past validUntil, or a validUntil at or before the server time.
        require(expires > nowEpochSecond) { "App update response is already expired" }
        // The original body is kept alongside the parsed fields.
        return AppUpdateRemoteResponse(
            decision = decision,
            reasonCode = dto.reasonCode,
            minimumVersionCode = dto.minimumVersionCode,
            requiredBy = requiredBy,
            recoveryAvailable = dto.recoveryAvailable,
            recoveryAction = recoveryAction,
            release = release,
            validUntilEpochSeconds = expires,
            rawJson = rawJson,
        )
    }

    /**
     * A number or a string is accepted as the release ID and used through its content; objects and
     * arrays throw.
     */
    private fun AppUpdateReleaseDto.toRelease(): AppUpdateRemoteRelease {
        val id = releaseId as? JsonPrimitive ?: error("Invalid release ID")
        val stringId = id.content
        require(stringId.isNotBlank()) { "Release ID must not be blank" }
        require(channel.matches(channelPattern)) { "Invalid release channel" }
        require(versionCode > 0) { "Invalid release version code" }
        require(versionName.isNotBlank()) { "Invalid release version name" }
        require(minimumSdk == null || minimumSdk in 1..100) { "Invalid release minimum SDK" }
        require(apkUrl.startsWith("https://") || ConfiguredUpdateOrigin.matches(apkUrl)) { "Release URL must use HTTPS" }
        require(apkSha256.matches(sha256Pattern)) { "Invalid release SHA-256" }
        require(apkSizeBytes > 0) { "Invalid release size" }
        // Patch checks run only when a patch is present; a missing patch is not an error.
        val patchDto = patch
        val patch = if (patchDto == null) {
            null
        } else {
            require(patchDto.patchUrl.startsWith("https://") || ConfiguredUpdateOrigin.matches(patchDto.patchUrl)) { "Patch URL must use HTTPS" }
            require(patchDto.patchSha256.matches(sha256Pattern)) { "Invalid patch SHA-256" }
            require(patchDto.patchSizeBytes > 0) { "Invalid patch size" }
            // Any algorithm except hdiffpatch rejects the whole release.
            require(patchDto.algorithm == "hdiffpatch") { "Unsupported patch algorithm" }
            AppUpdateRemotePatch(
                patchUrl = patchDto.patchUrl,
                patchSha256 = patchDto.patchSha256,
                patchSizeBytes = patchDto.patchSizeBytes,
                algorithm = patchDto.algorithm,
            )
        }
        return AppUpdateRemoteRelease(
            releaseId = stringId,
            channel = channel,
            versionCode = versionCode,
            versionName = versionName,
            minimumSdk = minimumSdk,
            apkUrl = apkUrl,
            apkSha256 = apkSha256,
            apkSizeBytes = apkSizeBytes,
            releaseNotes = releaseNotes,
            updateMessage = updateMessage,
            patch = patch,
        )
    }

    /**
     * All values are in seconds: 1 h default, 30 min optional, 5 min forced, 4 h long, with bounds
     * from 1 min to 24 h.
     */
    private companion object {
        const val DEFAULT_TTL_SECONDS = 60 * 60L
        const val OPTIONAL_TTL_SECONDS = 30 * 60L
        const val FORCED_TTL_SECONDS = 5 * 60L
        const val LONG_TTL_SECONDS = 4 * 60 * 60L
        const val MIN_TTL_SECONDS = 60L
        const val MAX_TTL_SECONDS = 24 * 60 * 60L
    }
}
