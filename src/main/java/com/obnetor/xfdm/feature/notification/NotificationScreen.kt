/*
 * Renders the notification page from one NotificationUiState snapshot. It shows a header with the
 * unread count and a mark-all-read action, an optional blocked-notifications banner, and then one
 * of five surfaces (loading, signed out, error, empty or list), chosen by a fixed priority and
 * cross-faded when it changes. A predictive back gesture writes its progress into state, which is
 * smoothed and applied as an upward shift and slight fade of the whole screen; onBack runs only
 * when the gesture's event flow completes. List rows animate their elevation and dot colour from
 * read state, and may add a feedback badge built by FeedbackMapper.
 */
package com.obnetor.xfdm.feature.notification

import adaptive.LocalAdaptiveInfo
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType
import com.obnetor.xfdm.core.ui.component.ErrorViewStyle
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.core.ui.component.XfdmStateFade
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.core.ui.component.notificationBlockedBanner
import icons.AppIcons
import kotlin.coroutines.cancellation.CancellationException
import notification.XfdmNotification
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens
import app.timeformat.TimeFormatter

/**
 * The five mutually exclusive contents; the chosen value is also the fade key, so only a change of
 * surface triggers a cross-fade.
 */
private enum class NotificationSurface {
  Loading,
  SignedOut,
  Error,
  Empty,
  List,
}

/**
 * Holds no data of its own: everything shown comes from state and every action leaves through a
 * callback. backEnabled only gates the gesture handler, since the header's back button calls
 * onBack regardless.
 */
@Composable
internal fun NotificationScreen(
  state: NotificationUiState,
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onMarkAllRead: () -> Unit = {},
  onRowClick: (XfdmNotification) -> Unit = {},
  onRetry: () -> Unit = {},
  diagnostics: XfdmErrorDiagnostics? = null,
  errorStyle: ErrorViewStyle? = null,
  contentPadding: PaddingValues? = null,
  backEnabled: Boolean = true,
) {
  val adaptiveInfo = LocalAdaptiveInfo.current
  // A non-null contentPadding replaces the safe-drawing insets entirely; only the top and bottom
  // values are read, so horizontal insets are ignored.
  val safeInsets = contentPadding ?: WindowInsets.safeDrawing.asPaddingValues()
  val topPadding = safeInsets.calculateTopPadding()
  val bottomPadding = safeInsets.calculateBottomPadding()
  // Compact leaves the column unbounded, while Medium and Expanded cap it at 760 or 1040 dp and
  // centre it through the TopCenter alignment below.
  val maxContentWidth = when (adaptiveInfo.layoutType) {
    XfdmLayoutType.Compact -> Dp.Unspecified
    XfdmLayoutType.Medium -> 760.dp
    XfdmLayoutType.Expanded -> 1040.dp
  }
  // Raw gesture progress from 0 to 1; the 150 ms animation smooths both its jumps and the reset to
  // 0 after a cancelled gesture.
  var backProgress by remember { mutableFloatStateOf(0f) }
  val animatedBackProgress by animateFloatAsState(
    targetValue = backProgress,
    animationSpec = tween(
      durationMillis = 150,
      easing = MotionTokens.predictiveEasing,
    ),
    label = "notification-predictive-back-progress",
  )

  // Normal completion of the event flow means the gesture was committed, so onBack follows the
  // collect. A cancelled gesture rethrows so the coroutine ends without navigating, and the
  // finally block resets progress on either path so the screen eases back.
  PredictiveBackHandler(enabled = backEnabled) { events ->
    try {
      events.collect { event -> backProgress = event.progress }
      onBack()
    } catch (e: CancellationException) {
      throw e
    } finally {
      backProgress = 0f
    }
  }

  Box(
    modifier = modifier
      .fillMaxSize()
      .graphicsLayer {
        // At progress 0.5 the screen moves up 24 dp with alpha 0.94; at full progress it moves up
        // 48 dp with alpha 0.88.
        translationY = -48.dp.toPx() * animatedBackProgress
        alpha = 1f - animatedBackProgress * 0.12f
      }
      .background(MaterialTheme.colorScheme.background)
      .testTag("notification-screen"),
    contentAlignment = Alignment.TopStart,
  ) {
    // Disabled while a mark-all-read request is in flight, which blocks repeat taps, and also when
    // nothing is unread.
    val canMarkAllRead = state.unreadCount > 0 && !state.isMarkingAllRead
    val unreadSubtitle = when {
      // For example, an unreadCount of 3 gives "3 条未读"; zero or any negative count falls through
      // to "暂无未读".
      state.unreadCount > 0 -> "${state.unreadCount} 条未读"
      else -> "暂无未读"
    }

    Column(
      modifier = Modifier
        .align(Alignment.TopCenter)
        .notificationMaxWidth(maxContentWidth)
        .fillMaxHeight(),
    ) {
      XfdmPageHeader(
        title = "通知",
        onBackClick = onBack,
        subtitle = unreadSubtitle,
        actions = {
          IconButton(
            onClick = onMarkAllRead,
            enabled = canMarkAllRead,
            modifier = Modifier.size(40.dp),
          ) {
            val actionColor = if (canMarkAllRead) {
              MaterialTheme.colorScheme.primary
            } else {
              AppTheme.extendedColors.text4
            }
            Icon(
              painter = painterResource(AppIcons.IconResources.readAllIcon()),
              contentDescription = "全部已读",
              tint = actionColor,
            )
          }
        },
        modifier = Modifier
          .padding(top = topPadding)
          .padding(horizontal = SpacingTokens.pagePadding),
      )

      // Shown only to signed-in users whose system setting blocks notifications, so a signed-out
      // user sees the sign-in prompt alone.
      if (state.isSignedIn && !state.isShadeEnabledBySystem) {
        notificationBlockedBanner()
      }

      // Branch order sets priority: loading beats sign-out, and sign-out beats errors. An error
      // takes the whole surface only when there are no items. For example, not loading, signed in,
      // errorMessage "x" and two items gives List, and the error then appears inline at the top of
      // the list.
      val surface = when {
        state.isLoading -> NotificationSurface.Loading
        !state.isSignedIn -> NotificationSurface.SignedOut
        state.errorMessage != null && state.items.isEmpty() -> NotificationSurface.Error
        state.items.isEmpty() -> NotificationSurface.Empty
        else -> NotificationSurface.List
      }
      XfdmStateFade(
        targetState = surface,
        modifier = Modifier.fillMaxSize(),
        contentKey = { it },
      ) { targetSurface ->
        when (targetSurface) {
          NotificationSurface.Loading -> NotificationLoadingState(modifier = Modifier.fillMaxSize())

          NotificationSurface.SignedOut -> NotificationSignedOutState(modifier = Modifier.fillMaxSize())

          // When diagnostics are supplied, the title is passed as null; otherwise it is the error
          // message, with "加载失败" used if that is null.
          NotificationSurface.Error -> XfdmErrorState(
            title = if (diagnostics == null) state.errorMessage ?: "加载失败" else null,
            message = "请稍后重新进入通知页",
            painter = painterResource(AppIcons.IconResources.errorIcon()),
            diagnostics = diagnostics,
            style = errorStyle,
            actionLabel = "重试",
            onAction = onRetry,
            modifier = Modifier.fillMaxSize(),
          )

          NotificationSurface.Empty -> NotificationMessageState(
            title = "还没有通知",
            message = "新的回复、反馈处理和系统消息会出现在这里",
            modifier = Modifier
              .fillMaxSize()
              .testTag("notification-empty"),
          )

          // The bottom inset is passed down so the list's own padding can keep the last rows above
          // the system bars.
          NotificationSurface.List -> NotificationList(
            state = state,
            bottomPadding = bottomPadding,
            onRowClick = onRowClick,
          )
        }
      }
    }
  }
}

@Composable
private fun NotificationLoadingState(modifier: Modifier = Modifier) {
  // Centres the loading animation in whatever space the caller's modifier gives it.
  Box(
    modifier = modifier,
    contentAlignment = Alignment.Center,
  ) {
    XfdmLoadingAnimation()
  }
}

@Composable
private fun NotificationSignedOutState(modifier: Modifier = Modifier) {
  NotificationMessageState(
    title = "登录后查看通知",
    message = "回复、点赞、反馈处理和系统消息会同步到你的账号",
    modifier = modifier.testTag("notification-signed-out"),
  )
}

/**
 * Shared centred title-and-message layout used by both the empty and the signed-out surfaces, each
 * adding its own test tag.
 */
@Composable
private fun NotificationMessageState(
  title: String,
  message: String,
  modifier: Modifier = Modifier,
) {
  val extendedColors = AppTheme.extendedColors
  Column(
    modifier = modifier.padding(horizontal = SpacingTokens.emptyStatePadding),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Surface(
      shape = CircleShape,
      color = MaterialTheme.colorScheme.surfaceVariant,
    ) {}
    Text(
      text = title,
      style = MaterialTheme.typography.titleMedium,
      fontWeight = FontWeight.Bold,
      color = extendedColors.textPrimary,
      modifier = Modifier.padding(top = SpacingTokens.blockPadding),
    )
    Text(
      text = message,
      style = MaterialTheme.typography.bodyMedium,
      color = extendedColors.text3,
      modifier = Modifier.padding(top = SpacingTokens.smallSpacing),
    )
  }
}

@Composable
private fun NotificationList(
  state: NotificationUiState,
  bottomPadding: Dp,
  onRowClick: (XfdmNotification) -> Unit,
) {
  // The bottom padding is 112 dp plus the inset, so with a 24 dp inset the last row can scroll up
  // to 136 dp clear of the bottom edge.
  LazyColumn(
    modifier = Modifier
      .fillMaxSize()
      .testTag("notification-list"),
    contentPadding = PaddingValues(
      start = SpacingTokens.pagePadding,
      top = SpacingTokens.blockPadding,
      end = SpacingTokens.pagePadding,
      bottom = 112.dp + bottomPadding,
    ),
    verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
  ) {
    // An error that arrives while items exist becomes a small red first item, and the existing
    // rows stay visible below it.
    if (state.errorMessage != null) {
      item {
        Text(
          text = state.errorMessage,
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.error,
        )
      }
    }
    // Keying by id lets each row keep its animation state when the list reorders; ids must be
    // unique within items, because LazyColumn rejects duplicate keys.
    items(
      items = state.items,
      key = { it.id },
    ) { item ->
      NotificationRow(
        notification = item,
        onClick = { onRowClick(item) },
      )
    }
  }
}

@Composable
private fun NotificationRow(
  notification: XfdmNotification,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val extendedColors = AppTheme.extendedColors
  // Read state drives both the elevation (2 dp to 0) and the dot colour (primary to text4) over
  // 220 ms, so marking a row read animates in place instead of snapping.
  val elevation by animateDpAsState(
    targetValue = if (notification.isRead) 0.dp else 2.dp,
    animationSpec = tween(220, easing = MotionTokens.standardEasing),
    label = "notification-read-elevation",
  )
  val statusColor by animateColorAsState(
    targetValue = if (notification.isRead) {
      extendedColors.text4
    } else {
      MaterialTheme.colorScheme.primary
    },
    animationSpec = tween(220, easing = MotionTokens.standardEasing),
    label = "notification-read-dot",
  )

  // Clicks are debounced and show no ripple; the whole row, not just its text, is the click
  // target.
  Surface(
    shape = MaterialTheme.shapes.small,
    color = MaterialTheme.colorScheme.surface,
    tonalElevation = elevation,
    modifier = modifier
      .fillMaxWidth()
      .testTag("notification-row")
      .debouncedClickableNoIndication(onClick = onClick),
  ) {
    Row(
      modifier = Modifier.padding(SpacingTokens.blockPadding),
      horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
      verticalAlignment = Alignment.Top,
    ) {
      // The unread dot is pushed down by itemSpacing so it lines up with the label row rather than
      // the top edge of the card.
      Box(
        modifier = Modifier
          .padding(top = SpacingTokens.itemSpacing)
          .size(8.dp)
          .clip(CircleShape)
          .background(statusColor),
      )
      Column(
        modifier = Modifier.weight(1f),
      ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            text = notification.type.typeLabel(),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
          )
          Spacer(modifier = Modifier.width(SpacingTokens.itemSpacing))
          // The type label and the relative creation time share one line, with the time placed
          // directly after the label.
          Text(
            text = TimeFormatter.formatRelative(notification.createdAt),
            style = MaterialTheme.typography.labelSmall,
            color = extendedColors.text4,
          )
        }
        Text(
          text = notification.title,
          style = MaterialTheme.typography.titleSmall,
          fontWeight = FontWeight.Bold,
          color = extendedColors.textPrimary,
          modifier = Modifier.padding(top = SpacingTokens.smallSpacing),
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )
        val body = notification.body
        // A null or whitespace-only body is left out entirely, so its top padding disappears with
        // it.
        if (!body.isNullOrBlank()) {
          Text(
            text = body,
            style = MaterialTheme.typography.bodySmall,
            color = extendedColors.text3,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = SpacingTokens.itemSpacing),
          )
        }
        // A null summary means the mapper gives no feedback details for this notification, and no
        // badge row is drawn.
        val feedbackSummary = FeedbackMapper.toFeedbackSummary(notification)
        if (feedbackSummary != null) {
          BrasaNexSummaryRow(
            summary = feedbackSummary,
            modifier = Modifier.padding(top = SpacingTokens.smallSpacing),
          )
        }
      }
    }
  }
}

/**
 * Exact, case-sensitive match on the raw type string; any value not listed falls back to "系统".
 */
internal fun String.typeLabel(): String = when (this) {
  "reply" -> "回复"
  "comment" -> "评论"
  "like" -> "点赞"
  "episode_feedback_resolved" -> "反馈处理"
  "product_issue_update" -> "产品反馈"
  "exam_question_submission_update" -> "试题投稿"
  "report_resolved" -> "举报处理"
  "system_dm" -> "私信"
  "ticket_update" -> "工单"
  "ticket_reply" -> "工单回复"
  "points_change" -> "积分"
  "event_approved" -> "活动通过"
  "event_rejected" -> "活动驳回"
  "anime_update" -> "番剧更新"
  "comic_update" -> "漫画更新"
  else -> "系统"
}

/**
 * Draws a status badge followed by an optional reason and an optional anime title in one line; the
 * emphasized flag animates the badge's fill and text colours over 220 ms.
 */
@Composable
private fun BrasaNexSummaryRow(
  summary: BrasaNexNoticeSummary,
  modifier: Modifier = Modifier,
) {
  val badgeColor by animateColorAsState(
    targetValue = if (summary.emphasized) {
      AppTheme.extendedColors.brandSubtle4
    } else {
      MaterialTheme.colorScheme.surfaceVariant
    },
    animationSpec = tween(220, easing = MotionTokens.standardEasing),
    label = "feedback-badge-color",
  )
  val badgeTextColor by animateColorAsState(
    targetValue = if (summary.emphasized) {
      MaterialTheme.colorScheme.primary
    } else {
      AppTheme.extendedColors.text3
    },
    animationSpec = tween(220, easing = MotionTokens.standardEasing),
    label = "feedback-badge-text-color",
  )

  Row(
    modifier = modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.smallSpacing),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Surface(
      color = badgeColor,
      shape = CircleShape,
    ) {
      Text(
        text = summary.statusLabel,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = badgeTextColor,
        modifier = Modifier.padding(horizontal = SpacingTokens.smallSpacing, vertical = SpacingTokens.tinySpacing),
        maxLines = 1,
      )
    }
    // The reason text has no weight, so it is measured before the weighted anime title and keeps
    // its natural width first.
    summary.reasonLabel?.let { reason ->
      Text(
        text = reason,
        style = MaterialTheme.typography.labelSmall,
        color = AppTheme.extendedColors.text3,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
    // weight(1f, fill = false) lets the title take only the space left over and ellipsize, without
    // stretching to fill the row when it is short.
    summary.animeTitle?.let { anime ->
      Text(
        text = anime,
        style = MaterialTheme.typography.labelSmall,
        color = AppTheme.extendedColors.text3,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f, fill = false),
      )
    }
  }
}

/**
 * Dp.Unspecified means no cap. Otherwise widthIn comes before fillMaxWidth so the fill is clamped:
 * a 1200 dp Expanded window gives a 1040 dp column, centred by the parent.
 */
private fun Modifier.notificationMaxWidth(maxWidth: Dp): Modifier = if (maxWidth == Dp.Unspecified) {
  fillMaxWidth()
} else {
  widthIn(max = maxWidth).fillMaxWidth()
}
