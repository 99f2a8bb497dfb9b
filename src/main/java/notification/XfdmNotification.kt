/*
 * Holds one notification record and derives typed ids from its string data map; each derived id is
 * null when its key is missing, unparseable or blank, or when the notification type or kind does
 * not match.
 */
package notification

import java.time.Instant
import java.util.UUID

data class XfdmNotification(
    val id: UUID,
    val userId: UUID,
    val senderId: UUID?,
    val type: String,
    val title: String,
    val body: String?,
    val data: Map<String, String>,
    val isRead: Boolean,
    val readAt: Instant?,
    val createdAt: Instant,
    val animeCoverUrl: String?,
) {
    val animeId: Long?
        get() = data["anime_id"]?.toLongOrNull()

    val productIssueId: String?
        get() = data["issue_id"]?.takeUnless { it.isBlank() }
            ?.takeIf { type == "product_issue_update" }

    val examQuestionSubmissionId: String?
        get() = data["submission_id"]?.takeUnless { it.isBlank() }
            ?.takeIf { data["kind"] == "exam_question_submission_update" }
}
