/*
 * Decodes JSON response bodies from the feedback backend into the app's result types. Each public
 * parse method decodes the raw string into its own response DTO and checks the ok flag first. On
 * failure it maps the error string to an error code, using "unknown" when the string is missing.
 * Successful rows go through shared private mappers. Those mappers turn missing counts and flags
 * into zero and false, unreadable timestamps into the epoch and unmatched area codes into null,
 * and they pass avatar fields through the injected resolver.
 */
package com.obnetor.xfdm.data.supabase.feedback

import app.feedback.CreateIssueResult
import app.feedback.DuplicateCheckResult
import app.feedback.FeedbackListResult
import app.feedback.ProductIssueCandidate
import app.feedback.ProductIssueDetail
import app.feedback.IssueDetailResult
import app.feedback.ProductIssueOccurrence
import app.feedback.ProductFeedbackRerouteAnime
import app.feedback.ProductIssueResult
import app.feedback.ProductIssueSummary
import app.feedback.ProductIssueUpdate
import app.feedback.SemanticMatchResult
import app.timestamps.IsoTimestampParser
import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.domain.model.feedback.ProductFeedbackErrorCode
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueStatus
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Singleton
class ProductFeedbackResponseParser @Inject constructor(
    private val avatarUrlResolver: AvatarPublicUrlResolver,
) {
    /**
     * With ignoreUnknownKeys, extra fields from the backend are skipped instead of failing
     * decoding. Malformed JSON still throws out of every parse method to the caller.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun parseListMyIssuesResponse(raw: String, offset: Int): FeedbackListResult {
        val dto = json.decodeFromString<ListMyIssuesResponseDto>(raw)
        if (!dto.ok) {
            return FeedbackListResult.Failure(ProductFeedbackErrorCode.fromCode(dto.error ?: "unknown"))
        }
        val total = dto.total ?: 0
        val rows = dto.rows ?: emptyList()
        val items = rows.map { row -> row.toSummary() }
        // Example: offset 20 with 10 rows and total 35 gives 30 < 35, so hasMore is true. A
        // missing total counts as 0, so hasMore is then false.
        val hasMore = offset + rows.size < total
        return FeedbackListResult.Success(items = items, hasMore = hasMore)
    }

    fun parseGetIssueResponse(raw: String): IssueDetailResult {
        val dto = json.decodeFromString<GetIssueResponseDto>(raw)
        if (!dto.ok) {
            return IssueDetailResult.Failure(ProductFeedbackErrorCode.fromCode(dto.error ?: "unknown"))
        }
        // A redirect takes priority over any issue payload, so the caller gets Merged with the
        // target and the updates are not read.
        dto.redirect?.let { return IssueDetailResult.Merged(it) }
        // A response marked ok that has neither a redirect nor an issue is reported as an Unknown
        // failure.
        val issue = dto.issue ?: return IssueDetailResult.Failure(ProductFeedbackErrorCode.Unknown)
        // Display names that are blank after trimming become null. An occurrence without an id
        // gets the key "createdAt:details", so two entries with the same time and details share
        // one key.
        return IssueDetailResult.Success(
            ProductIssueDetail(
                publicId = issue.id,
                title = issue.title.orEmpty(),
                status = ProductIssueStatus.fromCode(issue.status),
                area = issue.area?.findArea(),
                supporterCount = issue.supportCount ?: 0,
                summary = issue.summary,
                updates = dto.updates.orEmpty().map { update ->
                    ProductIssueUpdate(
                        kind = update.kind,
                        body = update.body.orEmpty(),
                        createdAt = update.createdAt.parseInstant(),
                        status = update.status?.let { ProductIssueStatus.fromCode(it) },
                        createdByDisplay = update.createdByDisplay?.trim()?.ifEmpty { null },
                        createdByAvatarUrl = avatarUrlResolver.resolveAvatarUrl(update.createdByAvatar),
                    )
                },
                createdAt = issue.createdAt.parseInstant(),
                supported = issue.isSupported ?: false,
                isMine = issue.isOwn ?: false,
                type = issue.issueType?.parseIssueType(),
                occurrences = dto.myOccurrences.orEmpty().map { item ->
                    ProductIssueOccurrence(
                        id = item.id ?: "${item.createdAt.orEmpty()}:${item.details.orEmpty()}",
                        kind = item.kind.orEmpty(),
                        details = item.details.orEmpty(),
                        createdAt = item.createdAt.parseInstant(),
                    )
                },
                reporterDisplay = issue.reporterDisplay?.trim()?.ifEmpty { null },
                reporterAvatarUrl = avatarUrlResolver.resolveAvatarUrl(issue.reporterAvatar),
            ),
        )
    }

    fun parseMatchIssuesResponse(raw: String): SemanticMatchResult {
        val dto = json.decodeFromString<MatchIssuesResponseDto>(raw)
        if (!dto.ok) {
            return SemanticMatchResult.Failure(
                code = ProductFeedbackErrorCode.fromCode(dto.error ?: "unknown"),
                retryAfterSeconds = dto.retryAfter,
            )
        }
        // semanticMatching stays null when the dedup block is absent, which is different from an
        // explicit false.
        return SemanticMatchResult.Success(
            candidates = dto.candidates.orEmpty().map { it.toCandidate() },
            semanticMatching = dto.dedup?.semantic,
        )
    }

    fun parseCreateIssueResponse(raw: String): DuplicateCheckResult {
        val dto = json.decodeFromString<CreateIssueResponseDto>(raw)
        if (!dto.ok) {
            // possible_duplicate and suggest_reroute arrive with ok false but become their own
            // results. They are checked before the generic failure mapping below.
            if (dto.error == "possible_duplicate") {
                return DuplicateCheckResult.PossibleDuplicate(
                    candidates = dto.candidates.orEmpty().map { it.toCandidate() },
                    semanticMatching = dto.dedup?.semantic,
                )
            }
            if (dto.error == "suggest_reroute") {
                // Entries are filtered first, then distinctBy keeps the first entry for each id,
                // and take(3) runs last so rejected entries never use up a slot. Example: ids 5,
                // 0, 5, 7, 9, 11 give 5, 7, 9.
                return DuplicateCheckResult.SuggestBrasaNex(
                    ruleRevision = dto.ruleRevision,
                    // Only entries with a positive id and a non-blank title, unique by id, at most three.
                    anime = dto.anime.orEmpty().mapNotNull { anime ->
                        val id = anime.id?.takeIf { it > 0L } ?: return@mapNotNull null
                        // The title is trimmed before the emptiness check, so a whitespace-only
                        // title is dropped as well.
                        val title = anime.title?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                        ProductFeedbackRerouteAnime(id = id, title = title)
                    }.distinctBy { it.id }.take(3),
                )
            }
            return DuplicateCheckResult.Failure(
                code = ProductFeedbackErrorCode.fromCode(dto.error ?: "unknown"),
                retryAfterSeconds = dto.retryAfter,
            )
        }
        // Three outcomes map to ExactDuplicate. Any other outcome, including a null one, is
        // treated as Created. Both branches need an id and fall back to an Unknown failure without
        // one, while matched_pending needs no id.
        return when (dto.outcome) {
            "matched_pending" -> DuplicateCheckResult.MatchedPending
            "exact_duplicate", "matched_existing", "idempotent_replay" ->
                dto.id?.let(DuplicateCheckResult::ExactDuplicate)
                    ?: DuplicateCheckResult.Failure(ProductFeedbackErrorCode.Unknown)
            else -> dto.id?.let(DuplicateCheckResult::Created)
                ?: DuplicateCheckResult.Failure(ProductFeedbackErrorCode.Unknown)
        }
    }

    /**
     * Only the error code is carried on failure. No retry delay is passed on from this response.
     */
    fun parseAddOccurrenceResponse(raw: String): CreateIssueResult {
        val dto = json.decodeFromString<AddOccurrenceResponseDto>(raw)
        return if (dto.ok) {
            CreateIssueResult.Success
        } else {
            CreateIssueResult.Failure(code = ProductFeedbackErrorCode.fromCode(dto.error ?: "unknown"))
        }
    }

    fun parseSupportIssueResponse(raw: String): ProductIssueResult {
        val dto = json.decodeFromString<SupportIssueResponseDto>(raw)
        return if (dto.ok) {
            ProductIssueResult.Success
        } else {
            ProductIssueResult.Failure(ProductFeedbackErrorCode.fromCode(dto.error ?: "unknown"))
        }
    }

    private fun String.parseIssueType(): ProductIssueType? =
        ProductIssueType.fromCode(this)

    /**
     * issueId becomes publicId, and hasUnread == true turns a null flag into false.
     */
    private fun IssueSummaryDto.toSummary() = ProductIssueSummary(
        publicId = issueId,
        title = title.orEmpty(),
        status = ProductIssueStatus.fromCode(status),
        area = area?.findArea(),
        supporterCount = supportCount ?: 0,
        createdAt = createdAt.parseInstant(),
        isMine = isOwn ?: false,
        mergedInto = mergedInto,
        type = issueType?.parseIssueType(),
        hasUnread = hasUnread == true,
    )

    /**
     * publicId tries issueId, then publicId, then the empty string. similarity falls back from
     * similarity to sim to 0.0 and is clamped, so 1.3 becomes 1.0. A negative supporterCount
     * becomes 0, but a null one stays null.
     */
    private fun CandidateDto.toCandidate() = ProductIssueCandidate(
        publicId = issueId ?: publicId.orEmpty(),
        title = title,
        status = ProductIssueStatus.fromCode(status),
        area = area?.findArea(),
        similarity = (similarity ?: sim ?: 0.0).coerceIn(0.0, 1.0),
        supporterCount = supportCount?.coerceAtLeast(0),
        supported = isSupported ?: false,
        strong = strong == true,
    )

    /**
     * A null or unparseable string yields Instant.EPOCH instead of throwing.
     */
    private fun String?.parseInstant(): Instant =
        IsoTimestampParser.parseOrNull(this) ?: Instant.EPOCH

    /**
     * Uses an exact, case-sensitive comparison against each entry's code, and returns null when
     * nothing matches.
     */
    private fun String.findArea(): ProductIssueArea? =
        ProductIssueArea.entries.firstOrNull { it.code == this }
}
