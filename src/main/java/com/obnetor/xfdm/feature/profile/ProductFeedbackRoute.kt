/*
 * Connects the product feedback screen to a session-keyed view model. It collects the view model's
 * state and opens an initial issue or applies prefill data once per session. It shows any info
 * message as a short toast, and lets the view model handle back presses before leaving. All other
 * screen callbacks go straight to view model methods.
 */
package com.obnetor.xfdm.feature.profile

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ProductFeedbackRoute(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    sessionId: Int = 0,
    initialIssueId: String? = null,
    initialPrefill: ProductFeedbackPrefill? = null,
    onSuccess: () -> Unit = {},
    onRerouteConfirm: (Long) -> Unit = {},
    // Keyed by session so each feedback session gets its own view model instance
    viewModel: ProductFeedbackViewModel = hiltViewModel(key = "product-feedback-$sessionId")
) {
    // The state is collected only while the lifecycle is at least started, so updates pause when
    // the screen is in the background.
    val state by viewModel.stateFlow.collectAsStateWithLifecycle()
    val context = LocalContext.current

    LaunchedEffect(initialIssueId, sessionId) {
        // A null or blank id skips the effect. Because sessionId is also a key, a new session with
        // the same id opens the detail again.
        val issueId = initialIssueId?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        viewModel.openDetail(issueId)
    }

    LaunchedEffect(initialPrefill, sessionId) {
        val prefill = initialPrefill ?: return@LaunchedEffect
        viewModel.applyPrefill(prefill)
    }

    // This effect reruns only when the message text changes, so clearErrors is called after each
    // toast.
    LaunchedEffect(state.infoMessage) {
        val message = state.infoMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.clearErrors()
    }

    BackHandler {
        // A false result means the view model did not handle the back press, so the route leaves
        // through onBack.
        if (!viewModel.handleBack()) {
            onBack()
        }
    }

    ProductFeedbackScreen(
        state = state,
        onClose = {
            if (!viewModel.handleBack()) {
                onBack()
            }
        },
        onOpenList = viewModel::showList,
        onSelectType = viewModel::setRouteType,
        onSelectArea = viewModel::selectArea,
        onUpdateTitle = viewModel::updateTitle,
        onUpdateDescription = viewModel::updateDescription,
        onDismissUnrecognizedSheet = { viewModel.submit(confirmedDistinct = false) },
        onConfirmUnrecognizedSheet = { viewModel.submit(confirmedDistinct = true) },
        onDismissDialog = viewModel::dismissDialog,
        onSupportCandidate = viewModel::supportCandidate,
        onShowSubmit = { viewModel.showSubmitForm(true) },
        onOpenDetail = viewModel::openDetail,
        onLoadMoreList = viewModel::loadMoreList,
        onSupportDetail = viewModel::supportDetail,
        onResetSubmissionKey = viewModel::openOccurrenceDialog,
        onDismissMessage = viewModel::dismissMessage,
        onUpdateNote = viewModel::updateNote,
        onSubmitOccurrence = viewModel::submitOccurrence,
        onShowList = viewModel::showList,
        onReopen = viewModel::reopenDetail,
        onSuccess = onSuccess,
        onConfirmReroute = viewModel::confirmAndSubmit,
        onDismissReroute = viewModel::dismissPrompt,
        onOpenRerouteIssue = { issueId ->
            viewModel.dismissPrompt()
            onRerouteConfirm(issueId)
        },
        modifier = modifier
    )
}
