package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import com.obnetor.xfdm.domain.model.comment.CommentSort
import comment.model.Comment
import theme.AppTheme
import theme.SpacingTokens

/**
 * Renders a header with the comment count and sort chips, then exactly one body: skeleton, error,
 * empty state, or the list with a load-more footer.
 */
@Composable
fun CommentTabContent(
    comments: CommentsPanelState,
    onSelectSort: (CommentSort) -> Unit,
    onToggleLike: (Comment) -> Unit,
    onRequestReply: (Comment) -> Unit,
    onLoadMore: () -> Unit,
    onLoadReplies: (Comment) -> Unit,
    onDeleteComment: (Comment) -> Unit,
    onOpenReport: (Comment) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = SpacingTokens.horizontalPadding,
                    top = SpacingTokens.topPadding,
                    end = SpacingTokens.horizontalPadding,
                    bottom = SpacingTokens.bottomPadding
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A total of zero or less shows the plain label instead of a count of 0.
            Text(
                text = if (comments.total > 0) "共 ${comments.total} 条评论" else "评论",
                color = AppTheme.colors.secondaryText,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.weight(1f))

            Row(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing)) {
                SortChip("最新", comments.sort == CommentSort.Latest) {
                    onSelectSort(CommentSort.Latest)
                }
                SortChip("高赞", comments.sort == CommentSort.MostLiked) {
                    onSelectSort(CommentSort.MostLiked)
                }
                SortChip("最多回复", comments.sort == CommentSort.MostReplies) {
                    onSelectSort(CommentSort.MostReplies)
                }
            }
        }

        when {
            // Loading and Error are checked before emptiness, so an empty list during a load shows
            // the skeleton, not the empty state.
            comments.status == PlayCommentsStatus.Loading -> {
                CommentSkeleton()
            }

            comments.status == PlayCommentsStatus.Error -> {
                // The error state retries through the same callback as the footer.
                CommentErrorState(onLoadMore)
            }

            comments.items.isEmpty() -> {
                CommentEmptyState()
            }

            else -> {
                // Every item is composed at once inside this Column, with no lazy windowing.
                comments.items.forEach { item ->
                    CommentCard(
                        comment = item,
                        replyThread = comments.replyThreads[item.id],
                        replyToNameHints = comments.replyToNameHints,
                        isLikeProcessing = item.id in comments.pendingLikeIds,
                        isReported = item.id in comments.reportedCommentIds,
                        onToggleLike = { onToggleLike(item) },
                        onRequestReply = onRequestReply,
                        onLoadReplies = { onLoadReplies(item) },
                        onDeleteComment = { onDeleteComment(item) },
                        onOpenReport = { onOpenReport(item) }
                    )
                }

                // Branch order sets priority: isLoading beats hasNextCursor, which beats
                // loadingMore. With isLoading and hasNextCursor both true, the footer reads
                // "正在加载更多".
                val loadStateText = when {
                    comments.isLoading -> "正在加载更多"
                    comments.hasNextCursor -> "加载更多失败，点击重试"
                    else -> {
                        if (comments.loadingMore) "加载更多评论" else "没有更多评论了"
                    }
                }

                Text(
                    text = loadStateText,
                    color = AppTheme.colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            // The footer only reacts to taps while more comments can be loaded.
                            if (comments.loadingMore && !comments.isLoading) {
                                // Keyed on Unit, so recomposition does not restart the detector.
                                // It is rebuilt only when the footer turns tappable again. It sits
                                // before padding, so taps on the padding also count.
                                Modifier.pointerInput(Unit) {
                                    detectTapGestures(onTap = { onLoadMore() })
                                }
                            } else {
                                Modifier
                            }
                        )
                        .padding(SpacingTokens.contentPadding)
                )
            }
        }
    }
}
