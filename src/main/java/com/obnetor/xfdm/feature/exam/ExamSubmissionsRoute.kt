/*
 * Hosts the exam-question submission flow as one composable that switches among a list, an editor
 * and a detail screen according to the view model's route. The view model holds the route, list,
 * form, detail and eligibility state. This route collects that state with lifecycle awareness,
 * starts the session and passes user actions back as view-model calls. Two saveable flags control
 * the ineligibility notice and the withdraw confirmation. Back presses step from Editor or Detail
 * toward Status before leaving.
 */
package com.obnetor.xfdm.feature.exam

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone

import icons.AppIcons

/**
 * sessionKey keys both the Hilt view model and the start effect, so a different key gives a
 * separate view model instance and a new start call.
 */
@Composable
internal fun ExamSubmissionsRoute(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    sessionKey: Int = 0,
    initialSubmissionId: String? = null,
    viewModel: ExamSubmissionsViewModel = hiltViewModel(key = "exam-submissions-$sessionKey"),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on sessionKey only, so a change to initialSubmissionId alone does not call start
    // again.
    LaunchedEffect(sessionKey) {
        viewModel.start(
            key = sessionKey,
            submissionId = initialSubmissionId,
        )
    }
    var isCancelConfirmShown by rememberSaveable { mutableStateOf(false) }
    var isNoContributeDialogShown by rememberSaveable { mutableStateOf(false) }

    // Gates composing and revising on eligibility: Open runs the action, Blocked shows the notice
    // dialog instead, and Checking ignores the tap, which matches the compose button being
    // disabled while checking.
    fun runIfAllowed(action: () -> Unit) {
        when (state.eligibility) {
            EligibilityStatus.Open -> action()
            EligibilityStatus.Blocked -> isNoContributeDialogShown = true
            EligibilityStatus.Checking -> Unit
        }
    }

    // Back from Editor calls dismissNotice and back from Detail returns to Status. Only from
    // Status does back leave through onBack.
    BackHandler {
        when (state.route) {
            ExamSubmissionsUiState.ExamRoute.Editor -> viewModel.dismissNotice()
            ExamSubmissionsUiState.ExamRoute.Detail -> viewModel.showStatus()
            ExamSubmissionsUiState.ExamRoute.Status -> onBack()
        }
    }

    // ── 子页面 ───────────────────────────────────────────────────────────────
    when (state.route) {
        // hasDraft is true only when a form exists and its draft has content; a null form counts
        // as no draft.
        ExamSubmissionsUiState.ExamRoute.Status -> ExamSubmissionsListScreen(
            state = state.list,
            onBack = onBack,
            onCompose = { runIfAllowed(viewModel::beginComposing) },
            onOpenDetail = { viewModel.beginDetail(it.id) },
            onRetry = viewModel::refreshList,
            onLoadMore = viewModel::loadMore,
            hasDraft = state.form?.draft?.hasContent() == true,
            composeEnabled = state.eligibility != EligibilityStatus.Checking,
        )
        ExamSubmissionsUiState.ExamRoute.Editor -> {
            // If the route is Editor but the form is null, no page content is drawn.
            state.form?.let { form ->
                ExamSubmissionFormScreen(
                    state = form,
                    onBack = viewModel::dismissNotice,
                    onDraftChange = viewModel::updateDraft,
                    onSubmit = viewModel::submit,
                )
            }
        }
        ExamSubmissionsUiState.ExamRoute.Detail -> ExamSubmissionDetailScreen(
            state = state.detail,
            onBack = viewModel::showStatus,
            onRetry = viewModel::openDetail,
            onRevise = { submission ->
                runIfAllowed { viewModel.beginRevising(submission) }
            },
            onWithdraw = { isCancelConfirmShown = true },
            onContributorVisibilityChange = viewModel::setContributorVisible,
        )
    }

    XfdmDialog(
        visible = isNoContributeDialogShown,
        title = "还无法贡献题目",
        confirmText = "知道了",
        onConfirm = { isNoContributeDialogShown = false },
        onDismissRequest = { isNoContributeDialogShown = false },
        text = "需要先完成邮箱验证、礼仪考试与综合考试，才能向综合考试题库投稿。可以在「个人中心 → 账号验证」中查看进度。",
    )

    // Withdraw from the detail screen only raises this dialog; viewModel.withdraw runs only on
    // confirm, after the flag is cleared.
    XfdmDialog(
        visible = isCancelConfirmShown,
        title = "确定要撤回这条投稿吗？",
        text = "撤回后投稿退出审核队列且不可恢复；如后续还想贡献这道题，需要重新提交一份新投稿。",
        iconRes = AppIcons.iconResource(),
        tone = XfdmDialogTone.Danger,
        confirmText = "确认撤回",
        dismissText = "保留投稿",
        onDismiss = { isCancelConfirmShown = false },
        onDismissRequest = { isCancelConfirmShown = false },
        onConfirm = {
            isCancelConfirmShown = false
            viewModel.withdraw()
        },
    )
}
