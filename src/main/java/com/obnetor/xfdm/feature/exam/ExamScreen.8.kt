package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.timeformat.TimeFormatter
import theme.AppTheme
import kotlinx.coroutines.delay

// 每秒递减一次并回调剩余秒数，直到归零
@Composable
fun LaunchedEffectCountdown(initial: Int, onTick: (Int) -> Unit) {
    // Keyed on initial: a new value cancels and restarts the countdown, while recomposing with the
    // same value keeps it running. An initial of zero or less never ticks.
    LaunchedEffect(initial) {
        var s = initial
        // Reports after decrementing, so an initial of 3 yields 2, 1, 0, one second apart. The
        // starting value itself is never reported.
        while (s > 0) { delay(1000); s--; onTick(s) }
    }
}

// 加载状态：顶栏 + 居中显示的消息，不展示任何题目相关内容
@Composable
private fun LoadingContent(title: String, message: String) {
    val theme = AppTheme.colors
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ExamTopBar(title = title, seconds = null, null)
        // The weight fills the height left below the top bar, so the message is centred in that
        // space.
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            Text(message, style = MaterialTheme.typography.bodyMedium, color = theme.text3)
        }
    }
}

@Composable
private fun LockedResult(scope: ColumnScope, locked: AttemptResult.Locked, onBack: () -> Unit) {
    val partLabel = getPartLabel(locked.part)
    // 格式化解锁时间，无法格式化时显示占位文案
    val lockedUntilText = TimeFormatter.formatLockedUntil(locked.lockedUntil) ?: "解锁时间未知"
    // A blank reason counts as absent, so the body never opens with an empty quoted cause.
    val reason = locked.reason?.takeIf { it.isNotBlank() }
    val title = "${partLabel}资格已暂停"
    val body = buildString {
        if (reason != null) append("因「$reason」，")
        append("你的${partLabel}资格已被撤销，$lockedUntilText 后可重新答题。")
        append("通过后恢复对应权限。")
    }
    scope.ResultNotice(
        showHint = true,
        title = title,
        body = body,
        note = "解锁后仍需重新通过考试，才能恢复发言权限",
        actionLabel = "返回",
        onAction = onBack,
    )
}
