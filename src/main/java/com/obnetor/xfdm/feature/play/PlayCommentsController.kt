/*
 * Runs the comment section of the play screen by writing every outcome into the shared uiState
 * flow: list loading and paging, posting, deleting, liking, reporting and reply threads. The
 * mutating methods check their guards against the current state first, then launch on the given
 * scope and apply results through uiState.update copies. First-page loads and paging share
 * commentsJob, so starting one cancels the other. Server-requested waits run through a single
 * cooldownJob that counts cooldownSeconds down. Reported ids are also stored in a private
 * SharedPreferences file so repeat reports are refused across sessions.
 */
package com.obnetor.xfdm.feature.play

import android.content.Context
import android.content.SharedPreferences
import comment.model.CommentActionResult
import comment.model.CommentFetchResult
import comment.model.CommentReactionResult
import comment.model.CommentReportResult
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.comment.CommentSort
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import usecase2.AnimeUseCase
import usecase2.CommentListUseCase
import usecase2.DeleteCommentUseCase
import usecase2.PostCommentUseCase
import usecase2.ReportCommentUseCase
import usecase2.GetCommentRepliesUseCase

class PlayCommentsController(
  private val uiState: MutableStateFlow<PlayUiState>,
  private val scope: CoroutineScope,
  private val getComments: CommentListUseCase,
  private val getCommentReplies: GetCommentRepliesUseCase,
  private val postCommentUseCase: PostCommentUseCase,
  private val deleteCommentUseCase: AnimeUseCase,
  private val toggleCommentLikeUseCase: DeleteCommentUseCase,
  private val reportCommentUseCase: ReportCommentUseCase,
  private val context: Context,
) {
  /**
   * Opened only on first use. Keys are comment ids as decimal strings, and a value of true means
   * the comment was already reported.
   */
  private val prefs: SharedPreferences by lazy { context.getSharedPreferences("xfdm_comment_reports", Context.MODE_PRIVATE) }
  /**
   * Holds the first-page load or the page load, whichever started last, so an older request cannot
   * overwrite a newer list.
   */
  private var commentsJob: Job? = null
  /**
   * Only one countdown runs at a time; startCommentCooldown cancels the previous one before
   * starting another.
   */
  private var cooldownJob: Job? = null

  /**
   * Only list loading and the cooldown are tracked; post, delete, like, report and reply launches
   * are not stored and are not cancelled here.
   */
  fun cancelJobs() {
    commentsJob?.cancel()
    cooldownJob?.cancel()
  }

  fun loadCommentsIfIdle() {
    // Only Idle triggers a fetch, so a Loading, Ready or Error list is left as it is and repeated
    // calls do not refetch.
    if (uiState.value.comments.status == PlayCommentsStatus.Idle) {
      loadComments(uiState.value.comments.sort)
    }
  }

  fun loadComments(sort: CommentSort) {
    val animeId = uiState.value.animeId
    // An animeId of 0 means there is nothing to load, so state is left untouched.
    if (animeId == 0L) return
    commentsJob?.cancel()
    commentsJob = scope.launch {
      // The reset runs inside the coroutine and clears items, cursor, reply threads and name
      // hints, so a new sort never shows rows or threads from the old one; total is kept until the
      // page arrives.
      uiState.update {
        it.copy(
          comments = it.comments.copy(
            status = PlayCommentsStatus.Loading,
            items = emptyList(),
            nextCursor = null,
            sort = sort,
            loadingMore = false,
            loadMoreError = false,
            replyThreads = emptyMap(),
            replyToNameHints = emptyMap(),
          ),
        )
      }
      // A null cursor requests the first page.
      runCatching { getComments.listComments(animeId, sort, null) }
        .onSuccess { page ->
          uiState.update {
            // Items come from allComments, while the fallback total counts items plus pinned; for
            // example a null total with 18 items and 2 pinned gives 20.
            it.copy(
              message = if (page.isFromCache) "网络暂时不可用，评论已显示缓存内容" else it.message,
              comments = it.comments.copy(
                status = PlayCommentsStatus.Ready,
                items = page.allComments,
                total = page.total ?: (page.items.size + page.pinned.size),
                nextCursor = page.nextCursor,
                loadingMore = false,
                loadMoreError = false,
              ),
            )
          }
        }
        .onFailure { error ->
          if (error is CancellationException) throw error
          // Cancellation was rethrown just above, so a load replaced by a newer one never marks
          // the list as Error; the list stays empty because it was cleared at start.
          uiState.update {
            it.copy(
              comments = it.comments.copy(
                status = PlayCommentsStatus.Error,
                loadingMore = false,
                loadMoreError = false,
              ),
            )
          }
        }
    }
  }

  fun changeSort(sort: CommentSort) {
    // Picking the current sort again does nothing; call loadComments directly to force a refresh.
    if (uiState.value.comments.sort == sort) return
    loadComments(sort)
  }

  fun loadMoreComments() {
    val current = uiState.value
    val comments = current.comments
    // Without a usable first page there is nothing to continue, so this restarts from the first
    // page instead of paging.
    if (comments.status == PlayCommentsStatus.Idle || comments.status == PlayCommentsStatus.Error) {
      loadComments(comments.sort)
      return
    }
    // A null cursor means the last page was reached; the loadingMore check drops taps while a page
    // request is running.
    val cursor = comments.nextCursor ?: return
    if (comments.loadingMore) return
    val animeId = current.animeId
    if (animeId == 0L) return

    commentsJob?.cancel()
    commentsJob = scope.launch {
      uiState.update {
        it.copy(
          comments = it.comments.copy(
            loadingMore = true,
            loadMoreError = false,
          ),
        )
      }
      // The cursor was captured before launch, but the sort is read when the request is made.
      runCatching { getComments.listComments(animeId, uiState.value.comments.sort, cursor.rawJson) }
        .onSuccess { page ->
          uiState.update {
            // Only page.items are appended, not pinned rows, and the previous total is kept when
            // the page reports none.
            val nextComments = it.comments.copy(
              status = PlayCommentsStatus.Ready,
              items = it.comments.items + page.items,
              total = page.total ?: it.comments.total,
              nextCursor = page.nextCursor,
              loadingMore = false,
              loadMoreError = false,
            )
            it.copy(comments = nextComments)
          }
        }
        .onFailure { error ->
          if (error is CancellationException) throw error
          // Loaded items and status stay as they are; loadMoreError lets the screen offer a retry,
          // which calls this method again with the same cursor.
          uiState.update {
            it.copy(
              comments = it.comments.copy(
                loadingMore = false,
                loadMoreError = true,
              ),
            )
          }
        }
    }
  }

  fun postComment(content: String, parentId: Long?) {
    // Text is trimmed first, so whitespace-only input is dropped silently and the 2000-character
    // limit applies to the trimmed text.
    val text = content.trim()
    if (text.isEmpty()) return
    if (text.length > 2000) {
      uiState.update { it.copy(message = "评论太长") }
      return
    }
    val current = uiState.value
    val animeId = current.animeId
    // isPosting is set synchronously at the next update, before launch, so a second tap during a
    // request is rejected here; an active cooldown blocks posting too.
    if (animeId == 0L || current.comments.isPosting || current.comments.cooldownSeconds > 0) return
    // A ban whose end time isExpired accepts is cleared locally before sending, so stale ban
    // fields do not linger after a successful post.
    if (isExpired(current.comments.bannedUntil)) {
      uiState.update {
        it.copy(
          comments = it.comments.copy(
            bannedUntil = null,
            banReason = null,
          ),
        )
      }
    }
    uiState.update { it.copy(comments = it.comments.copy(isPosting = true)) }
    scope.launch {
      // runCommentMutation returns null for any non-cancellation exception, which is shown as a
      // generic failure message.
      when (val result = runCommentMutation { postCommentUseCase.postComment(animeId = animeId, content = text, parentId = parentId) }) {
        null -> uiState.update {
          it.copy(
            message = "评论操作失败",
            comments = it.comments.copy(isPosting = false),
          )
        }
        is CommentFetchResult.Success -> uiState.update {
          // A null parentId means a top-level comment, which goes into the main list through
          // insertComment.
          val nextComments = if (parentId == null) {
            it.comments.insertComment(result.comment).copy(
              status = PlayCommentsStatus.Ready,
              bannedUntil = null,
              banReason = null,
              isPosting = false,
            )
          } else {
            val created = result.comment
            // The server may attach the reply to a different anchor; for example, replying to 42
            // when the result's parentId is 7 appends it under 7 and raises 7's replyCount.
            val anchorId = created.parentId ?: parentId
            val updatedBase = it.comments.appendReply(anchorId, created)
              .updateComment(anchorId) { comment -> comment.copy(replyCount = comment.replyCount + 1) }
            // A hint is only looked up when the target differs from the anchor, that is, when
            // replying to a reply. A blank hint leaves the map unchanged.
            val nameHint = if (parentId != anchorId) it.comments.findCommentText(parentId) else null
            updatedBase.copy(
              replyToNameHints = if (nameHint.isNullOrBlank()) {
                it.comments.replyToNameHints
              } else {
                it.comments.replyToNameHints + (created.id to nameHint)
              },
              bannedUntil = null,
              banReason = null,
              isPosting = false,
            )
          }
          it.copy(
            comments = nextComments,
            message = "评论已发送",
          )
        }
        is CommentFetchResult.Failure -> {
          // Ban fields are only overwritten when the failure carries values, so an earlier ban is
          // kept when this result has none.
          uiState.update {
            it.copy(
              message = result.code.commentErrorMessage(result.retryAfterSeconds, result.expiresAt, result.reason),
              comments = it.comments.copy(
                bannedUntil = result.expiresAt ?: it.comments.bannedUntil,
                banReason = result.reason ?: it.comments.banReason,
                isPosting = false,
              ),
            )
          }
          // Starts a countdown only when retryAfterSeconds is positive; null or zero leaves
          // posting open.
          startCommentCooldown(result.retryAfterSeconds)
        }
      }
    }
  }

  fun deleteComment(id: Long) {
    // Long.MIN_VALUE is rejected before any call, as in the other id-based methods.
    if (id == Long.MIN_VALUE) return
    scope.launch {
      // On success the comment is removed locally through removeComment, with no refetch of the
      // list.
      when (val result = runCommentMutation { deleteCommentUseCase.getAnime(id) }) {
        CommentActionResult.Success -> uiState.update {
          it.copy(
            message = "评论已删除",
            comments = it.comments.removeComment(id),
          )
        }
        is CommentActionResult.Failure -> uiState.update {
          it.copy(message = result.code.commentErrorMessage())
        }
        null -> uiState.update { it.copy(message = "评论操作失败") }
      }
    }
  }

  fun loadCommentReplies(parentId: Long) {
    if (parentId == Long.MIN_VALUE) return
    val existing = uiState.value.comments.replyThreads[parentId]
    // A thread that is loaded, open and has no further cursor collapses without any request.
    if (existing?.isFetched == true && existing.isExpanded && !existing.hasNextCursor) {
      uiState.update {
        it.copy(
          comments = it.comments.copy(
            replyThreads = it.comments.replyThreads + (parentId to existing.copy(isExpanded = false)),
          ),
        )
      }
      return
    }

    // A loaded but collapsed thread just reopens with its cached items, even if more pages exist.
    if (existing?.isFetched == true && !existing.isExpanded) {
      uiState.update {
        it.copy(
          comments = it.comments.copy(
            replyThreads = it.comments.replyThreads + (parentId to existing.copy(isExpanded = true)),
          ),
        )
      }
      return
    }

    // Any other case fetches the first page or the next page, unless a request for this parent is
    // already running.
    if (existing?.isLoading == true) return

    scope.launch {
      uiState.update {
        // A missing thread starts from a default CommentReplyThreadUiState; it is marked loading
        // and expanded before the request.
        val current = it.comments.replyThreads[parentId] ?: CommentReplyThreadUiState()
        it.copy(
          comments = it.comments.copy(
            replyThreads = it.comments.replyThreads + (parentId to current.copy(isLoading = true, isExpanded = true)),
          ),
        )
      }
      runCatching {
        // The cursor is read after the update above, so it is null on the first fetch and the
        // stored next cursor afterwards.
        getCommentReplies.getReplies(parentId = parentId, cursor = uiState.value.comments.replyThreads[parentId]?.nextCursor?.rawJson)
      }
        .onSuccess { page ->
          uiState.update {
            // The thread is re-read when the result is applied, so the new page is appended to
            // whatever the thread holds at that moment.
            val current = it.comments.replyThreads[parentId] ?: CommentReplyThreadUiState()
            it.copy(
              comments = it.comments.copy(
                replyThreads = it.comments.replyThreads + (
                  parentId to current.copy(
                    items = current.items + page.items,
                    isLoading = false,
                    isFetched = true,
                    nextCursor = page.nextCursor,
                    isExpanded = true,
                  )
                ),
              ),
            )
          }
        }
        .onFailure {
          // Items and isFetched are left unchanged, so on a first-fetch failure the next call
          // retries the request.
          uiState.update {
            val current = it.comments.replyThreads[parentId] ?: CommentReplyThreadUiState()
            it.copy(
              message = "回复加载失败",
              comments = it.comments.copy(
                replyThreads = it.comments.replyThreads + (
                  parentId to current.copy(isLoading = false, isExpanded = true)
                  ),
              ),
            )
          }
        }
    }
  }

  fun reportComment(id: Long, reason: CommentReportReason) {
    if (id == Long.MIN_VALUE) return
    val key = id.toString()
    // Both the in-memory set and prefs are checked; a hit found only in prefs copies the id into
    // the set.
    if (id in uiState.value.comments.reportedCommentIds || prefs.getBoolean(key, false)) {
      uiState.update {
        it.copy(
          message = "已举报过该评论",
          comments = it.comments.copy(reportedCommentIds = it.comments.reportedCommentIds + id),
        )
      }
      return
    }
    scope.launch {
      when (val result = runCommentMutation { reportCommentUseCase.reportComment(id, reason) }) {
        null -> uiState.update { it.copy(message = "举报失败") }
        is CommentReportResult.Failure -> {
          // A failure is not persisted, so the same comment can be reported again once the
          // cooldown ends.
          uiState.update { it.copy(message = result.code.reportErrorMessage(result.retryAfterSeconds)) }
          startCommentCooldown(result.retryAfterSeconds)
        }
        else -> {
          // Any non-null, non-failure result is persisted, AlreadyReported included, so later
          // attempts stop at the check above.
          prefs.edit().putBoolean(key, true).apply()
          uiState.update {
            it.copy(
              message = if (result is CommentReportResult.AlreadyReported) "已举报过该评论" else "举报已提交",
              comments = it.comments.copy(reportedCommentIds = it.comments.reportedCommentIds + id),
            )
          }
        }
      }
    }
  }

  private fun startCommentCooldown(seconds: Int?) {
    // Null or negative values end here; for example -5 becomes 0 and returns, and the cooldown is
    // left unchanged.
    val initial = seconds?.coerceAtLeast(0) ?: return
    if (initial == 0) return
    // A newer cooldown replaces a running one instead of adding to it.
    cooldownJob?.cancel()
    uiState.update {
      it.copy(comments = it.comments.copy(cooldownSeconds = initial))
    }
    cooldownJob = scope.launch {
      var remaining = initial
      while (remaining > 0) {
        // The first value is shown at once; for example 3 is set at start, then 2, 1 and 0 follow
        // one second apart.
        delay(1000)
        remaining -= 1
        uiState.update {
          it.copy(
            comments = it.comments.copy(cooldownSeconds = remaining),
          )
        }
      }
    }
  }

  fun toggleCommentLike(id: Long) {
    if (id == Long.MIN_VALUE) return
    // Signed-out users get a message before any pending state is touched.
    if (!uiState.value.isSignedIn) {
      uiState.update { it.copy(message = "登录后才能点赞") }
      return
    }
    // pendingLikeIds allows one request per comment at a time; every branch below removes the id
    // again.
    if (id in uiState.value.comments.pendingLikeIds) return
    uiState.update {
      it.copy(
        comments = it.comments.copy(
          pendingLikeIds = it.comments.pendingLikeIds + id,
        ),
      )
    }
    scope.launch {
      when (val result = runCommentMutation { toggleCommentLikeUseCase.deleteComment(id) }) {
        null -> uiState.update {
          it.copy(
            message = "评论操作失败",
            comments = it.comments.copy(
              pendingLikeIds = it.comments.pendingLikeIds - id,
            ),
          )
        }
        is CommentReactionResult.Success -> uiState.update {
          // No optimistic change is made; likeCount and myReaction come from the server result.
          it.copy(
            comments = it.comments.updateComment(id) { comment ->
              comment.copy(
                likeCount = result.likeCount,
                myReaction = result.reaction,
              )
            }.copy(
              pendingLikeIds = it.comments.pendingLikeIds - id,
            ),
          )
        }
        is CommentReactionResult.Failure -> {
          uiState.update {
            it.copy(
              message = result.code.commentErrorMessage(result.retryAfterSeconds),
              comments = it.comments.copy(
                pendingLikeIds = it.comments.pendingLikeIds - id,
              ),
            )
          }
          // Uses the same shared cooldown as posting and reporting, so a like failure with a retry
          // time also blocks posting.
          startCommentCooldown(result.retryAfterSeconds)
        }
      }
    }
  }

  /**
   * Rethrows cancellation so callers stop with their scope, and turns any other exception into
   * null for the callers' null branches.
   */
  private suspend fun <T> runCommentMutation(block: suspend () -> T): T? = try {
    block()
  } catch (error: CancellationException) {
    throw error
  } catch (error: Exception) {
    null
  }
}
