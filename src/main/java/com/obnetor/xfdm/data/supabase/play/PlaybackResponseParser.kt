/*
 * Turns raw HTTP status codes, JSON bodies and Retry-After headers from the playback backend into
 * typed success or failure results for playback, cast, download, offline lease renewal, and
 * several progress, danmaku and BrasaNex calls. The envelope parsers (playback, cast, media
 * download, lease renewal) never throw on a bad body: undecodable JSON, a non-2xx status or ok !=
 * true becomes a Failure whose reason comes from the server's error code, falling back to the HTTP
 * status. A decoded success body is then checked field by field, and any check that fails is
 * reported as ServiceUnavailable instead of a partly filled result. The simpler parse methods
 * decode directly and let decoding exceptions reach the caller. All parsers share one Json
 * instance and keep no other state between calls.
 */
package com.obnetor.xfdm.data.supabase.play

import com.obnetor.xfdm.domain.model.play.BrasaNexIssueStatus
import com.obnetor.xfdm.domain.model.play.BrasaNexReason
import com.obnetor.xfdm.domain.model.play.BrasaNexReceiptState
import app.brasanex.CommentReportResult
import app.brasanex.DanmakuRow
import app.brasanex.BrasaNexResult
import app.brasanex.EpisodeProgress
import app.brasanex.MyBrasaNex
import app.brasanex.MyBrasaNexList
import app.brasanex.SendDanmakuResult
import app.brasanex.SetPlayProgressResult
import java.net.URI
import javax.inject.Inject
import kotlinx.serialization.json.Json
import app.timestamps.IsoTimestampParser

/**
 * Has no constructor dependencies, so the injector can create it freely; it holds no state besides
 * the Json configuration.
 */
class PlaybackResponseParser @Inject constructor() {
    /**
     * Unknown keys are ignored so new server fields do not break decoding, absent nullable fields
     * decode as null, and lenient mode accepts loosely formatted JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        isLenient = true
    }

    /**
     * Order matters: decode first, then check status and ok, then validate the envelope, then
     * validate the HLS playlists and fallback candidates.
     */
    fun parsePlaybackResponse(
        requestedAction: AndroidPlaybackAction,
        httpStatus: Int,
        bodyText: String,
        retryAfterHeader: String?,
    ): PlaybackOutcome {
        // A body that does not decode becomes ServiceUnavailable even with a 2xx status, and it
        // carries no retry hint because nothing could be read from the body.
        val dto = runCatching {
            json.decodeFromString<AndroidPlaybackResponseDto>(bodyText)
        }.getOrElse {
            return PlaybackOutcome.Failure(
                AndroidPlaybackFailure.ServiceUnavailable,
                httpStatus = httpStatus,
            )
        }

        // A 2xx status alone is not success: the body must also say ok == true, otherwise it is
        // handled as a failure.
        if (httpStatus !in 200..299 || dto.ok != true) {
            // The server's error code takes priority over the status; for example, a 500 with
            // error "rate_limited" still becomes RateLimited.
            val failure = when (dto.error) {
                "rate_limited" -> AndroidPlaybackFailure.RateLimited
                "update_required" -> AndroidPlaybackFailure.UpdateRequired
                "trust_service_unavailable" -> AndroidPlaybackFailure.ServiceUnavailable
                "integrity_required" -> AndroidPlaybackFailure.IntegrityRequired
                "hls_not_supported" -> AndroidPlaybackFailure.HlsNotSupported
                "hls_not_ready" -> AndroidPlaybackFailure.HlsNotReady
                "client_session_expired" -> AndroidPlaybackFailure.ClientSessionExpired
                "bad_request" -> AndroidPlaybackFailure.BadRequest
                "forbidden" -> AndroidPlaybackFailure.Forbidden
                "client_session_required" -> AndroidPlaybackFailure.ClientSessionRequired
                "not_found" -> AndroidPlaybackFailure.NotFound
                "cast_not_supported" -> AndroidPlaybackFailure.CastNotSupported
                else -> when (httpStatus) {
                    // Status mapping is only a fallback for unknown or missing error codes; here
                    // 404 means NotFound, unlike the cast parser, which maps 404 to
                    // CastNotSupported.
                    400 -> AndroidPlaybackFailure.BadRequest
                    401 -> AndroidPlaybackFailure.ClientSessionRequired
                    403 -> AndroidPlaybackFailure.Forbidden
                    404 -> AndroidPlaybackFailure.NotFound
                    426 -> AndroidPlaybackFailure.UpdateRequired
                    429 -> AndroidPlaybackFailure.RateLimited
                    else -> AndroidPlaybackFailure.ServiceUnavailable
                }
            }
            // An integer Retry-After header wins over the body's retryAfter, and negative values
            // are clamped to 0; for example, header "30" gives 30, while a non-integer header and
            // body -5 give 0.
            return PlaybackOutcome.Failure(
                reason = failure,
                retryAfterSeconds = (retryAfterHeader?.toIntOrNull() ?: dto.retryAfter)?.coerceAtLeast(0),
                error = dto.error?.takeIf { getUsernamePattern().matches(it) },
                httpStatus = httpStatus,
            )
        }

        // For Auto the server chooses between Hls and Fallback; otherwise the server must echo the
        // requested action. For example, requested Hls with a fallback answer gives null, and the
        // request then fails.
        val responseAction = when {
            requestedAction == AndroidPlaybackAction.Auto -> when (dto.action) {
                AndroidPlaybackAction.Hls.requestValue -> AndroidPlaybackAction.Hls
                AndroidPlaybackAction.Fallback.requestValue -> AndroidPlaybackAction.Fallback
                else -> null
            }
            dto.action == requestedAction.requestValue -> requestedAction
            else -> null
        }
        val episodeId = dto.episodeId
        val url = dto.url
        // Missing expiresAt counts as 0, so an HLS answer without a positive expiry is rejected; a
        // Fallback answer does not need one.
        val envelopeIsValid = responseAction != null &&
            episodeId != null &&
            episodeId > 0L &&
            !url.isNullOrBlank() &&
            (responseAction != AndroidPlaybackAction.Hls || (dto.expiresAt ?: 0L) > 0L)
        if (!envelopeIsValid) {
            return PlaybackOutcome.Failure(
                reason = AndroidPlaybackFailure.ServiceUnavailable,
                httpStatus = httpStatus,
            )
        }
        // A master playlist is checked only for HLS; for Fallback it stays null, and
        // sanitizeVariants receives null as the master.
        val masterPlaylist = if (responseAction == AndroidPlaybackAction.Hls) {
            InlinedMasterPlaylist.validateMasterPlaylist(dto.masterPlaylist)
        } else {
            null
        }
        return PlaybackOutcome.Success(
            action = responseAction,
            episodeId = episodeId,
            animeId = dto.animeId?.takeIf { it > 0L },
            url = url,
            expiresAtEpochSeconds = dto.expiresAt,
            cacheContext = dto.cacheContext,
            candidates = selectFallbackCandidates(responseAction, url, dto.candidates),
            masterPlaylist = masterPlaylist,
            variantPlaylists = InlinedMasterPlaylist.sanitizeVariants(
                masterPlaylist,
                dto.variantPlaylists?.map { it.url to it.playlist },
            ),
            requestId = sanitizeUsername(dto.requestId),
        )
    }

    /**
     * Builds the alternate source list for Fallback only, and returns it only when its first entry
     * is the URL actually chosen, so the primary source and the list agree.
     */
    private fun selectFallbackCandidates(
        action: AndroidPlaybackAction,
        selectedUrl: String,
        candidates: List<AndroidPlaybackCandidateDto>?,
    ): List<AndroidPlaybackFallbackCandidate> {
        // Any action other than Fallback, and a missing or empty candidate list, both give an
        // empty list.
        if (action != AndroidPlaybackAction.Fallback || candidates.isNullOrEmpty()) return emptyList()
        val seen = mutableSetOf<String>()
        // mapNotNull runs over every candidate before take(3), so seen holds every HTTPS URL kept
        // so far; seen.add is reached only after the HTTPS check passes, and a repeated URL fails
        // it and is dropped.
        val parsed = candidates.mapNotNull { candidate ->
            val sourceId = candidate.sourceId?.takeIf { it > 0L } ?: return@mapNotNull null
            val candidateUrl = candidate.url?.takeIf { it.isHttpsUrl() && seen.add(it) } ?: return@mapNotNull null
            AndroidPlaybackFallbackCandidate(
                sourceId = sourceId,
                sourceCode = candidate.sourceCode?.takeIf(String::isNotBlank) ?: "android-fallback",
                sourceName = candidate.sourceName?.takeIf(String::isNotBlank) ?: "兼容线路",
                quality = candidate.quality?.takeIf(String::isNotBlank),
                url = candidateUrl,
                expectedBytes = candidate.expectedBytes?.takeIf { it > 0L },
                cacheContext = candidate.cacheContext,
            )
        }.take(3)
        // Example: with candidates [A with sourceId 0, B, C] and selected URL B, A is dropped and
        // [B, C] is returned; if the selected URL were C, the result would be empty.
        return parsed.takeIf { it.firstOrNull()?.url == selectedUrl }.orEmpty()
    }

    /**
     * Shared error mapping for the download and lease renewal parsers. It knows fewer codes than
     * the inline playback and cast mappings, so "not_found" and 404 fall through to
     * ServiceUnavailable here.
     */
    private fun mapFailure(error: String?, httpStatus: Int): AndroidPlaybackFailure = when (error) {
        "bad_request" -> AndroidPlaybackFailure.BadRequest
        "client_session_required" -> AndroidPlaybackFailure.ClientSessionRequired
        "integrity_required" -> AndroidPlaybackFailure.IntegrityRequired
        "client_session_expired" -> AndroidPlaybackFailure.ClientSessionExpired
        "forbidden" -> AndroidPlaybackFailure.Forbidden
        "rate_limited" -> AndroidPlaybackFailure.RateLimited
        "trust_service_unavailable" -> AndroidPlaybackFailure.ServiceUnavailable
        "update_required" -> AndroidPlaybackFailure.UpdateRequired
        else -> when (httpStatus) {
            400 -> AndroidPlaybackFailure.BadRequest
            401 -> AndroidPlaybackFailure.ClientSessionRequired
            403 -> AndroidPlaybackFailure.Forbidden
            429 -> AndroidPlaybackFailure.RateLimited
            426 -> AndroidPlaybackFailure.UpdateRequired
            else -> AndroidPlaybackFailure.ServiceUnavailable
        }
    }

    /**
     * Unlike the envelope parsers, this and the other plain parse methods below pass decoding
     * exceptions to the caller.
     */
    fun parseMappedEpisodeId(bodyText: String): Long? =
        json.decodeFromString<DandanSyncResponseDto>(bodyText).mappedEpisodeId()

    fun parseExternalDanmakus(bodyText: String): List<DanmakuRow> =
        json.decodeFromString<ExternalDanmakuResponseDto>(bodyText).comments.mapNotNull { it.toDomainOrNull() }

    /**
     * Same flow as parsePlaybackResponse, but failures do not carry the HTTP status, and the
     * success body must describe a single HTTPS MP4.
     */
    fun parseCastResponse(
        httpStatus: Int,
        bodyText: String,
        retryAfterHeader: String?,
    ): CastEnvelopeResult {
        val dto = runCatching {
            json.decodeFromString<AndroidCastResponseDto>(bodyText)
        }.getOrElse {
            return CastEnvelopeResult.Failure(AndroidPlaybackFailure.ServiceUnavailable)
        }
        // The server error code wins over the status here too.
        if (httpStatus !in 200..299 || dto.ok != true) {
            val failure = when (dto.error) {
                "rate_limited" -> AndroidPlaybackFailure.RateLimited
                "update_required" -> AndroidPlaybackFailure.UpdateRequired
                "trust_service_unavailable" -> AndroidPlaybackFailure.ServiceUnavailable
                "integrity_required" -> AndroidPlaybackFailure.IntegrityRequired
                "client_session_expired" -> AndroidPlaybackFailure.ClientSessionExpired
                "bad_request" -> AndroidPlaybackFailure.BadRequest
                "forbidden" -> AndroidPlaybackFailure.Forbidden
                "client_session_required" -> AndroidPlaybackFailure.ClientSessionRequired
                "not_found" -> AndroidPlaybackFailure.NotFound
                "cast_not_supported" -> AndroidPlaybackFailure.CastNotSupported
                else -> when (httpStatus) {
                    400 -> AndroidPlaybackFailure.BadRequest
                    401 -> AndroidPlaybackFailure.ClientSessionRequired
                    403 -> AndroidPlaybackFailure.Forbidden
                    // Here a 404 without a known error code means cast is not supported, not
                    // NotFound.
                    404 -> AndroidPlaybackFailure.CastNotSupported
                    426 -> AndroidPlaybackFailure.UpdateRequired
                    429 -> AndroidPlaybackFailure.RateLimited
                    else -> AndroidPlaybackFailure.ServiceUnavailable
                }
            }
            return CastEnvelopeResult.Failure(
                reason = failure,
                retryAfterSeconds = (retryAfterHeader?.toIntOrNull() ?: dto.retryAfter)?.coerceAtLeast(0),
            )
        }
        val episodeId = dto.episodeId
        val animeId = dto.animeId
        val url = dto.url
        val mimeType = dto.mimeType
        val expectedBytes = dto.expectedBytes
        // Every field is checked together: Cast action, schema 1, kind mp4, positive episode and
        // anime ids, a non-blank HTTPS URL, mime video/mp4, and expectedBytes that is either
        // absent or positive.
        val isValid = dto.action == AndroidPlaybackAction.Cast.requestValue &&
            dto.schemaVersion == 1 &&
            dto.kind == "mp4" &&
            episodeId != null &&
            episodeId > 0L &&
            animeId != null &&
            animeId > 0L &&
            !url.isNullOrBlank() &&
            url.isHttpsUrl() &&
            mimeType == "video/mp4" &&
            (expectedBytes == null || expectedBytes > 0L)
        if (!isValid) {
            return CastEnvelopeResult.Failure(AndroidPlaybackFailure.ServiceUnavailable)
        }
        return CastEnvelopeResult.Success(
            AndroidCastEnvelope(
                episodeId = episodeId,
                animeId = animeId,
                url = url,
                mimeType = mimeType,
                expectedBytes = expectedBytes,
            ),
        )
    }

    /**
     * Unlike the playback and cast parsers, an undecodable body is still mapped from the HTTP
     * status, so a 429 with a non-JSON body becomes RateLimited and keeps the header retry value.
     */
    fun parseMediaDownloadResponse(
        httpStatus: Int,
        bodyText: String,
        retryAfterHeader: String?,
    ): MediaDownloadResult {
        val dto = runCatching {
            json.decodeFromString<AndroidMediaDownloadResponseDto>(bodyText)
        }.getOrElse {
            // mapFailure is given a null error code, so only the status is used here.
            return mediaDownloadFailure(
                failure = mapFailure(null, httpStatus),
                httpStatus = httpStatus,
                retryAfterSeconds = retryAfterHeader?.toIntOrNull(),
            )
        }
        if (httpStatus !in 200..299 || dto.ok != true) {
            // Download-specific codes are checked before the shared mapping; both size codes mean
            // the same failure.
            val failure = when (dto.error) {
                "size_unknown", "download_size_unknown" -> AndroidPlaybackFailure.DownloadSizeUnknown
                "not_found" -> AndroidPlaybackFailure.NotFound
                else -> mapFailure(dto.error, httpStatus)
            }
            return mediaDownloadFailure(
                failure = failure,
                httpStatus = httpStatus,
                remoteError = dto.error,
                retryAfterSeconds = retryAfterHeader?.toIntOrNull() ?: dto.retryAfter,
            )
        }
        val rendition = dto.rendition
        val lease = dto.lease
        // The lease is optional, but a lease that is present and invalid fails the whole response
        // rather than being ignored.
        val parsedLease = lease?.let {
            val issuedAt = it.issuedAt.parseInstantMillis()
            val validUntil = it.validUntil.parseInstantMillis()
            val isValid = !it.leaseId.isNullOrBlank() &&
                issuedAt != null &&
                validUntil != null &&
                validUntil > issuedAt &&
                it.decision in setOf(null, "valid", "update_available")
            if (!isValid) {
                return mediaDownloadFailure(AndroidPlaybackFailure.ServiceUnavailable, httpStatus)
            }
            // leaseId is non-null here because the isNullOrBlank check above ruled out null; a
            // missing decision is stored as "valid".
            ParsedDownloadLease(it.leaseId, issuedAt, validUntil, it.subjectUserId, it.decision ?: "valid")
        }
        // Only the "source" rendition with a positive byte count is accepted, along with one of
        // four access scopes; a null accessScope is not in the set, so the later !! cannot meet
        // null.
        val isValid = dto.action in setOf(null, AndroidPlaybackAction.Download.requestValue) &&
            dto.schemaVersion == 1 &&
            dto.kind == "mp4" &&
            !dto.downloadId.isNullOrBlank() &&
            dto.episodeId != null &&
            dto.episodeId > 0L &&
            dto.animeId != null &&
            dto.animeId > 0L &&
            !dto.url.isNullOrBlank() &&
            dto.cacheContext != null &&
            rendition?.id == "source" &&
            rendition.expectedBytes != null &&
            rendition.expectedBytes > 0L &&
            dto.accessScope in setOf(
                "public",
                "public_installation",
                "sage",
                "sage_account",
            )
        if (!isValid) {
            return mediaDownloadFailure(AndroidPlaybackFailure.ServiceUnavailable, httpStatus)
        }
        // renditionId is written as "source" because the check above accepted no other value.
        return MediaDownloadResult.Success(
            AndroidMediaDownloadEnvelope(
                serverAttemptId = dto.downloadId,
                episodeId = dto.episodeId,
                animeId = dto.animeId,
                acquisitionUrl = dto.url,
                cacheContext = dto.cacheContext,
                renditionId = "source",
                expectedBytes = rendition.expectedBytes,
                accessScope = dto.accessScope!!,
                authExpiresAtEpochSeconds = dto.authExpiresAt,
                installationBinding = dto.installationBinding,
                leaseId = parsedLease?.leaseId,
                leaseIssuedAtEpochMillis = parsedLease?.issuedAt,
                leaseValidUntilEpochMillis = parsedLease?.validUntil,
                ownerUserId = parsedLease?.subjectUserId,
                leaseDecision = parsedLease?.decision,
            ),
        )
    }

    /**
     * Trims the remote code and turns a blank code into null, and clamps a negative retry delay to
     * 0 for every download failure path.
     */
    private fun mediaDownloadFailure(
        failure: AndroidPlaybackFailure,
        httpStatus: Int,
        remoteError: String? = null,
        retryAfterSeconds: Int? = null,
    ): MediaDownloadResult.Failure = MediaDownloadResult.Failure(
        reason = failure,
        httpStatus = httpStatus,
        remoteCode = remoteError?.trim()?.takeIf(String::isNotEmpty),
        retryAfterSeconds = retryAfterSeconds?.coerceAtLeast(0),
    )

    fun parseBrasaNexResult(bodyText: String): BrasaNexResult =
        json.decodeFromString<BrasaNexResponseDto>(bodyText).toResult()

    /**
     * A body with ok other than true yields an empty list rather than a failure; decoding
     * exceptions still propagate.
     */
    fun parseMyBrasaNex(bodyText: String): MyBrasaNexList {
        val dto = json.decodeFromString<MyBrasaNexResponseDto>(bodyText)
        if (dto.ok != true) return MyBrasaNexList(items = emptyList())
        return MyBrasaNexList(
            items = dto.items.mapNotNull { item ->
                val occurrenceId = item.occurrenceId?.trim().orEmpty()
                val episodeId = item.episodeId ?: return@mapNotNull null
                // An item needs a non-blank trimmed occurrence id and a positive episode id; a
                // non-positive animeId is kept as null, and timestamps that do not parse become
                // null instead of dropping the item.
                if (occurrenceId.isEmpty() || episodeId <= 0L) return@mapNotNull null
                MyBrasaNex(
                    occurrenceId = occurrenceId,
                    issueId = item.issueId?.trim()?.takeIf(String::isNotEmpty),
                    receiptState = BrasaNexReceiptState.parse(item.receiptState),
                    issueStatus = BrasaNexIssueStatus.parse(item.issueStatus),
                    reason = BrasaNexReason.parse(item.reason),
                    episodeId = episodeId,
                    animeId = item.animeId?.takeIf { it > 0L },
                    occurredAt = IsoTimestampParser.parseOrNull(item.occurredAt),
                    receivedAt = IsoTimestampParser.parseOrNull(item.receivedAt),
                    canFollowUp = item.canFollowUp,
                    incident = item.incident?.toDomainOrNull(),
                )
            },
        )
    }

    /**
     * Renews several offline download leases in one call; the result is all-or-nothing.
     */
    fun parseOfflineLeaseRenewal(
        httpStatus: Int,
        bodyText: String,
        retryAfterHeader: String?,
    ): PlaybackLookupResult {
        val dto = runCatching {
            json.decodeFromString<AndroidOfflineLeaseRenewalResponseDto>(bodyText)
        }.getOrElse {
            return PlaybackLookupResult.Failure(AndroidPlaybackFailure.ServiceUnavailable)
        }
        if (httpStatus !in 200..299 || dto.ok != true) {
            return PlaybackLookupResult.Failure(
                reason = mapFailure(dto.error, httpStatus),
                retryAfterSeconds = (retryAfterHeader?.toIntOrNull() ?: dto.retryAfter)?.coerceAtLeast(0),
            )
        }
        // The batch must declare schema 1 and the "renew_download_leases" action; a missing
        // results list is treated as malformed, not as empty.
        if (dto.schemaVersion != 1 || dto.action != "renew_download_leases" || dto.results == null) {
            return PlaybackLookupResult.Failure(AndroidPlaybackFailure.ServiceUnavailable)
        }
        // map is inline, so the return inside the lambda exits parseOfflineLeaseRenewal: one
        // malformed item fails the whole batch instead of being skipped.
        val parsed = dto.results.map { item ->
            parseRenewalItem(item) ?: return PlaybackLookupResult.Failure(AndroidPlaybackFailure.ServiceUnavailable)
        }
        return PlaybackLookupResult.Success(parsed)
    }

    /**
     * The cursor is the id of the last decoded row, even when local validation drops that row.
     */
    fun parseDanmakuList(bodyText: String): DanmakuPage {
        val dtos = json.decodeFromString<List<DanmakuDto>>(bodyText)
        val rows = dtos.mapNotNull { it.toDomainOrNull() }
            .map { it.withSource() }
        return DanmakuPage(
            rows = rows,
            // Counts every decoded row, including those dropped by local validation, so the cursor still advances.
            rawRowCount = dtos.size,
            nextCursor = dtos.lastOrNull()?.id,
        )
    }

    /**
     * Returns the first row that converts to a domain value; an empty list or all invalid rows
     * gives null.
     */
    fun parseEpisodeProgress(bodyText: String): EpisodeProgress? =
        json.decodeFromString<List<EpisodeProgressDto>>(bodyText).firstNotNullOfOrNull { it.toDomainOrNull() }

    fun parseReportDanmakuResult(bodyText: String): CommentReportResult =
        json.decodeFromString<ReportDanmakuResponseDto>(bodyText).toResult()

    fun parseSendDanmakuResult(bodyText: String): SendDanmakuResult =
        json.decodeFromString<SendDanmakuResponseDto>(bodyText).toResult()

    fun parseSetPlayProgressResult(bodyText: String): SetPlayProgressResult =
        json.decodeFromString<SetPlayProgressResponseDto>(bodyText).toResult()

    fun String.isHttpsUrl(): Boolean {
        if (isBlank()) return false
        val uri = runCatching { URI(this) }.getOrElse { return false }
        return uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
    }

    /**
     * Returns null for any malformed item, which makes the caller fail the whole batch.
     * Rejections, revocations and renewals are told apart by decision.
     */
    private fun parseRenewalItem(dto: AndroidOfflineLeaseRenewalItemDto): AndroidOfflineLeaseRenewalItemResult? {
        val downloadId = dto.downloadId?.takeIf(String::isNotBlank) ?: return null
        if (dto.schemaVersion != 1) return null
        val decision = dto.decision
        // An item with no decision is a per-item rejection, and only the two known error codes are
        // accepted.
        if (decision == null) {
            val error = when (dto.error) {
                "invalid_lease" -> AndroidOfflineLeaseRenewalItemResult.Rejected.Error.InvalidLease
                "forbidden" -> AndroidOfflineLeaseRenewalItemResult.Rejected.Error.Forbidden
                else -> return null
            }
            return AndroidOfflineLeaseRenewalItemResult.Rejected(downloadId, error)
        }
        return when (decision) {
            "must_revoke" -> {
                // A revoke needs both a non-blank reason and a parseable effective time.
                val reason = dto.reason?.takeIf(String::isNotBlank) ?: return null
                val effectiveAt = dto.effectiveAt.parseInstantMillis() ?: return null
                AndroidOfflineLeaseRenewalItemResult.MustRevoke(downloadId, reason, effectiveAt)
            }
            "valid", "update_available" -> {
                val leaseId = dto.leaseId?.takeIf(String::isNotBlank) ?: return null
                val issuedAt = dto.issuedAt.parseInstantMillis() ?: return null
                val validUntil = dto.validUntil.parseInstantMillis() ?: return null
                val updateAvailable = decision == "update_available"
                // For update_available the revision in force is read from currentRevision,
                // otherwise from contentRevision; either way it must be non-blank.
                val contentRevision = if (updateAvailable) {
                    dto.currentRevision
                } else {
                    dto.contentRevision
                }?.takeIf(String::isNotBlank) ?: return null
                val latestRevision = dto.latestRevision?.takeIf(String::isNotBlank)
                // The lease window must be strictly positive, and update_available also needs a
                // latest revision. For example, update_available with currentRevision "r2" and no
                // latestRevision returns null.
                if (validUntil <= issuedAt || (updateAvailable && latestRevision == null)) return null
                AndroidOfflineLeaseRenewalItemResult.Renewed(
                    downloadId = downloadId,
                    leaseId = leaseId,
                    issuedAtEpochMillis = issuedAt,
                    validUntilEpochMillis = validUntil,
                    ownerUserId = dto.subjectUserId,
                    updateAvailable = updateAvailable,
                    currentRevision = contentRevision,
                    latestRevision = latestRevision,
                )
            }
            else -> null
        }
    }

    /**
     * Gives epoch milliseconds, or null whenever IsoTimestampParser.parseOrNull returns null.
     */
    private fun String?.parseInstantMillis(): Long? = IsoTimestampParser.parseOrNull(this)?.toEpochMilli()

    /**
     * Holds a lease that has passed validation in parseMediaDownloadResponse, with times in epoch
     * milliseconds and the decision already defaulted to "valid".
     */
    private data class ParsedDownloadLease(
        val leaseId: String,
        val issuedAt: Long,
        val validUntil: Long,
        val subjectUserId: String?,
        val decision: String,
    )
}
