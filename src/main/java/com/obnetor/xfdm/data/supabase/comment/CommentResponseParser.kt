/*
 * Turns raw JSON text from the comment endpoints into domain results. Each response is decoded
 * into its DTO with one shared Json instance and then converted. Only the page and post-comment
 * conversions also use the injected avatar resolver and badge parser. The typed parse methods let
 * decoding exceptions propagate, while parseJsonOrNull turns them into null.
 */
package com.obnetor.xfdm.data.supabase.comment

import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.badge.UserBadgeResponseParser
import comment.model.CommentActionResult
import comment.model.CommentFetchResult
import comment.model.CommentPage
import comment.model.CommentReactionResult
import comment.model.CommentReportResult
import javax.inject.Inject
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

class CommentResponseParser @Inject constructor(
    private val avatarUrlResolver: AvatarPublicUrlResolver,
    private val badgeParser: UserBadgeResponseParser,
) {
    @OptIn(ExperimentalSerializationApi::class)
    private val json: Json = Json {
        // Unknown keys are skipped, and absent nullable fields decode as null. Lenient mode also
        // accepts loosely formatted input, such as unquoted strings.
        ignoreUnknownKeys = true
        explicitNulls = false
        isLenient = true
    }

    /**
     * Both null input and text that fails to parse yield null instead of throwing.
     */
    fun parseJsonOrNull(rawJson: String?): kotlinx.serialization.json.JsonElement? =
        rawJson?.let { value ->
            runCatching { json.parseToJsonElement(value) }.getOrNull()
        }

    fun parseCommentPage(rawJson: String): CommentPage =
        json.decodeFromString<CommentPageDto>(rawJson).toDomain(avatarUrlResolver, badgeParser)

    fun parsePostCommentResult(rawJson: String): CommentFetchResult =
        json.decodeFromString<PostCommentResponseDto>(rawJson).toResult(avatarUrlResolver, badgeParser)

    fun parseDeleteResult(rawJson: String): CommentActionResult =
        json.decodeFromString<DeleteCommentResponseDto>(rawJson).toResult()

    fun parseToggleReactionResult(rawJson: String): CommentReactionResult =
        json.decodeFromString<ToggleCommentReactionResponseDto>(rawJson).toResult()

    fun parseReportResult(rawJson: String): CommentReportResult =
        json.decodeFromString<ReportCommentResponseDto>(rawJson).toResult()
}
