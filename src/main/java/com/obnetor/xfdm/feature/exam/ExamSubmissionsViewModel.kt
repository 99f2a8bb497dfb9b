/*
 * Drives the exam question submission screens: a list of the user's own submissions, a detail view
 * with withdraw and contributor-visibility actions, and an editor that either composes a new
 * question or revises an existing one. All screen data lives in one immutable
 * ExamSubmissionsUiState held in a StateFlow, and every public method changes it through
 * copy-on-update. Each network call runs in viewModelScope and writes its result back with update.
 * While composing, draft edits are saved locally after a pause in typing. The saved draft is
 * cleared only after a successful new submission.
 */
package com.obnetor.xfdm.feature.exam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.usecase.profile.SetContributorVisibilityUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetCurrentProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.ClearDraftUseCase
import com.obnetor.xfdm.domain.usecase.profile.WithdrawSubmissionUseCase
import com.obnetor.xfdm.domain.usecase.profile.ListMySubmissionsUseCase
import com.obnetor.xfdm.domain.usecase.profile.SubmitExamQuestionUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileSettingsUseCase
import com.obnetor.xfdm.domain.usecase.profile.LoadDraftUseCase
import com.obnetor.xfdm.domain.usecase.profile.SaveDraftUseCase
import com.obnetor.xfdm.domain.usecase.profile.ReviseSubmissionUseCase
import com.obnetor.xfdm.feature.exam.ExamSubmissionsUiState.ExamRoute
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.profile.ExamDraftValidator
import app.profile.ExamSubmission
import app.profile.ExamSubmissionDedup
import app.profile.ExamSubmissionDraft
import app.profile.ProfileResult
import app.profile.SubmissionResult

@HiltViewModel
internal class ExamSubmissionsViewModel @Inject constructor(
    private val submitExamQuestion: SubmitExamQuestionUseCase,
    private val listMySubmissions: ListMySubmissionsUseCase,
    private val getSubmission: GetProfileSettingsUseCase,
    private val reviseSubmission: ReviseSubmissionUseCase,
    private val withdrawSubmission: WithdrawSubmissionUseCase,
    private val setContributorVisibility: SetContributorVisibilityUseCase,
    private val loadDraft: LoadDraftUseCase,
    private val saveDraft: SaveDraftUseCase,
    private val clearDraft: ClearDraftUseCase,
    private val getExamStatus: GetCurrentProfileUseCase,
) : ViewModel() {

    /**
     * The single source of UI state. Writers use update, so coroutines that finish in any order
     * each apply their change to the newest state rather than to a stale copy.
     */
    private val _uiState = MutableStateFlow(ExamSubmissionsUiState())
    val uiState: StateFlow<ExamSubmissionsUiState> = _uiState.asStateFlow()

    /**
     * Holds the key passed to the last accepted start call, so that a repeat call with the same
     * key does nothing.
     */
    private var currentKey: Int = -1
    /**
     * Holds the pending debounced draft save, so a newer edit can cancel it or a successful submit
     * can stop it from running.
     */
    private var draftPersistJob: Job? = null

    /**
     * Loads the list and the eligibility on each new key. A given submissionId opens its detail
     * and skips restoring the draft.
     */
    fun start(key: Int, submissionId: String?) {
        if (key == currentKey) return
        currentKey = key
        refreshList()
        refreshEligibility()
        if (submissionId != null) {
            beginDetail(submissionId)
            return
        }
        // Restore any saved draft into a Compose form without opening the editor.
        viewModelScope.launch {
            // The restore runs asynchronously, so a form the user opened in the meantime wins over
            // the loaded draft.
            loadDraft.loadDraft()?.let { draft ->
                _uiState.update { if (it.form != null) it else it.copy(form = freshForm(draft)) }
            }
        }
    }

    /** Opens the editor for a new submission, reusing an idle compose form. */
    fun beginComposing() {
        // Does nothing unless eligibility is Open, which also covers the time before
        // refreshEligibility has returned.
        if (_uiState.value.eligibility != EligibilityStatus.Open) return
        // An idle Compose form is reused as is. A Compose form with a sync in flight is replaced
        // by a fresh form carrying the same draft. A Revise form, or no form at all, is replaced
        // by a fresh form with an empty draft.
        _uiState.update { state ->
            val existing = state.form?.takeIf { it.mode is SubmissionMode.Compose && it.syncInFlight.not() }
            val form = existing ?: freshForm(
                state.form?.takeIf { it.mode is SubmissionMode.Compose }?.draft ?: ExamSubmissionDraft()
            )
            state.copy(route = ExamRoute.Editor, form = form)
        }
    }

    /** Starts a revision from a loaded submission. */
    fun beginRevising(submission: ExamSubmission) {
        if (_uiState.value.eligibility != EligibilityStatus.Open) return
        // Option texts follow the order of OPTION_LABELS. If no option matches a label, that slot
        // becomes an empty string, so the list length always equals the number of labels.
        val draft = ExamSubmissionDraft(
            body = submission.body,
            optionTexts = ExamSubmissionDraft.OPTION_LABELS.map { label ->
                submission.options.firstOrNull { it.key == label }?.text.orEmpty()
            },
            correctOption = submission.correctOption,
            explanation = submission.explanation,
            submitterNote = submission.submitterNote.orEmpty(),
            showContributor = submission.showContributor,
        )
        // Revise mode stores the id and version. submit later passes the version as
        // expectedVersion, and scheduleDraftPersist never saves drafts in this mode.
        _uiState.update {
            it.copy(
                route = ExamRoute.Editor,
                form = SubmissionFormState(
                    mode = SubmissionMode.Revise(submission.id, submission.version),
                    draft = draft,
                ),
            )
        }
    }

    /**
     * Always reloads from offset 0 and replaces the whole list, dropping any pages that loadMore
     * added.
     */
    fun refreshList() {
        viewModelScope.launch {
            _uiState.update { it.copy(list = ListContent.Loading) }
            when (val result = listMySubmissions.listMine(limit = 20, offset = 0)) {
                is ProfileResult.Success -> _uiState.update {
                    it.copy(
                        list = ListContent.Content(
                            submissions = result.items,
                            hasMore = result.hasMore,
                        )
                    )
                }

                is ProfileResult.Failure -> _uiState.update {
                    it.copy(list = ListContent.Error(result.code))
                }
            }
        }
    }

    fun loadMore() {
        // Only pages a list that has already loaded. The loadingMore flag prevents two overlapping
        // page requests.
        val content = _uiState.value.list as? ListContent.Content ?: return
        if (!content.hasMore || content.loadingMore) return
        _uiState.update { it.copy(list = content.copy(loadingMore = true)) }
        viewModelScope.launch {
            // The offset is the count already shown. For example, with 20 items loaded the next
            // request asks for items 20 to 39.
            when (val result = listMySubmissions.listMine(limit = 20, offset = content.submissions.size)) {
                is ProfileResult.Success -> _uiState.update {
                    // A refreshList that starts in the meantime moves the list out of Content, and
                    // then this result is discarded. Otherwise the items are appended to the
                    // current list. loadingMore is not passed here, so it takes the constructor's
                    // default.
                    val current = it.list as? ListContent.Content ?: return@update it
                    it.copy(
                        list = ListContent.Content(
                            submissions = current.submissions + result.items,
                            hasMore = result.hasMore,
                        )
                    )
                }

                is ProfileResult.Failure -> _uiState.update {
                    // On failure the loaded items are kept and only the loading flag is cleared,
                    // so the user can try again.
                    val current = it.list as? ListContent.Content ?: return@update it
                    it.copy(list = current.copy(loadingMore = false))
                }
            }
        }
    }

    /**
     * Edits are ignored while a write is in flight, so the draft being sent cannot change
     * underneath it.
     */
    fun updateDraft(transform: (ExamSubmissionDraft) -> ExamSubmissionDraft) {
        val form = _uiState.value.form ?: return
        if (form.syncInFlight) return
        val newDraft = transform(form.draft)
        // Errors are recomputed on every edit only after a submit has turned on showValidation.
        // Before that, the earlier error set is carried forward unchanged.
        val newErrors = if (form.showValidation) {
            ExamDraftValidator.validateDraft(newDraft).toSet()
        } else {
            form.validationErrors
        }
        _uiState.update {
            it.copy(form = form.copy(draft = newDraft, validationErrors = newErrors))
        }
        // Runs after the state update, so scheduleDraftPersist sees the current form mode.
        scheduleDraftPersist(newDraft)
    }

    fun submit() {
        val initialForm = _uiState.value.form ?: return
        if (initialForm.syncInFlight) return
        // Validation happens locally first. Any error shows the validation messages and stops
        // before a network call.
        val validationErrors = ExamDraftValidator.validateDraft(initialForm.draft).toSet()
        if (validationErrors.isNotEmpty()) {
            _uiState.update {
                it.copy(
                    form = initialForm.copy(
                        showValidation = true,
                        validationErrors = validationErrors,
                        errorCode = null,
                    )
                )
            }
            return
        }
        val mode = initialForm.mode
        // When the server has already rejected this same question as a duplicate, the rejection is
        // repeated locally without another request. isSameDraft ignores the explanation, the note
        // and showContributor, so changing only those fields still counts as the same question.
        if (mode is SubmissionMode.Compose &&
            initialForm.duplicateRejectedDraft?.let { isSameDraft(it, initialForm.draft) } == true
        ) {
            _uiState.update {
                it.copy(
                    form = initialForm.copy(
                        errorCode = "duplicate_question",
                        retryAfterSeconds = null,
                    )
                )
            }
            return
        }

        // Marks the form busy before launching. This blocks further edits, repeat submits and the
        // reuse of this form by beginComposing.
        _uiState.update {
            it.copy(
                form = initialForm.copy(syncInFlight = true, errorCode = null)
            )
        }
        viewModelScope.launch {
            // Sends the draft from the snapshot taken when submit was called.
            val draft = initialForm.draft
            when (mode) {
                is SubmissionMode.Compose -> when (val result = submitExamQuestion.submit(draft)) {
                    is SubmissionResult.Success -> onWriteSuccess(result.submission, result.replayed, result.dedup)
                    is SubmissionResult.Failure -> handleWriteFailure(result, draft)
                }

                is SubmissionMode.Revise -> when (val result = reviseSubmission.revise(mode.submissionId, mode.expectedVersion, draft)) {
                    is SubmissionResult.Success -> {
                        // A successful revision goes straight to the detail view with the returned
                        // submission. The locally saved compose draft is left untouched.
                        _uiState.update {
                            it.copy(
                                route = ExamRoute.Detail,
                                detail = DetailState.Content(submission = result.submission),
                                form = null,
                            )
                        }
                        refreshList()
                    }

                    is SubmissionResult.Failure -> handleWriteFailure(result, draft)
                }
            }
        }
    }

    /**
     * Unlike beginDetail, this leaves the route unchanged and only reloads the detail content.
     */
    fun openDetail(id: String) {
        _uiState.update {
            it.copy(detail = DetailState.Loading)
        }
        loadDetail(id)
    }

    fun withdraw() {
        // Passes the version currently shown, so a stale copy can produce a conflict failure that
        // handleDetailFailure handles.
        actOnDetail(DetailAction.Withdraw) { detail ->
            withdrawSubmission.withdraw(detail.submission.id, detail.submission.version)
        }
    }

    fun setContributorVisible(visible: Boolean) {
        // Passes attributionVersion rather than version for the visibility change.
        actOnDetail(DetailAction.Visibility) { detail ->
            setContributorVisibility.setContributorVisibility(
                detail.submission.id,
                visible,
                detail.submission.attributionVersion,
            )
        }
    }

    override fun onCleared() {
        // Cancels any pending debounced save when the ViewModel is cleared.
        draftPersistJob?.cancel()
        super.onCleared()
    }

    fun dismissNotice() {
        _uiState.update { it.copy(route = ExamRoute.Status) }
    }

    fun showStatus() {
        _uiState.update { it.copy(route = ExamRoute.Status) }
    }

    /**
     * Switches to the detail route and shows Loading before the fetch starts.
     */
    fun beginDetail(id: String) {
        _uiState.update {
            it.copy(route = ExamRoute.Detail, detail = DetailState.Loading)
        }
        loadDetail(id)
    }

    private fun loadDetail(submissionId: String) {
        viewModelScope.launch {
            when (val result = getSubmission.getSettings(submissionId)) {
                is SubmissionResult.Success -> _uiState.update {
                    it.copy(detail = DetailState.Content(submission = result.submission))
                }

                is SubmissionResult.Failure -> _uiState.update {
                    // Keeps the requested id together with the error code.
                    it.copy(detail = DetailState.Error(submissionId = submissionId, code = result.code))
                }
            }
        }
    }

    /** Runs one detail write action; a conflict or invalid state re-fetches the submission once. */
    private fun actOnDetail(
        action: DetailAction,
        operation: suspend (DetailState.Content) -> SubmissionResult,
    ) {
        // Captures the detail shown now. The operation runs against this snapshot, even if the
        // state changes before the call returns.
        val current = _uiState.value.detail as? DetailState.Content ?: return
        // Only one detail action can run at a time. A second tap while one is in progress is
        // ignored.
        if (current.actionInProgress != null) return
        _uiState.update {
            it.copy(detail = current.copy(actionInProgress = action, actionError = null))
        }
        viewModelScope.launch {
            when (val result = operation(current)) {
                is SubmissionResult.Success -> {
                    // Replaces the detail with a new Content. actionInProgress and actionError are
                    // not passed, so they take their defaults.
                    _uiState.update {
                        it.copy(
                            detail = DetailState.Content(
                                submission = result.submission,
                            ),
                        )
                    }
                    refreshList()
                }

                is SubmissionResult.Failure -> handleDetailFailure(action, result)
            }
        }
    }

    private fun handleDetailFailure(action: DetailAction, failure: SubmissionResult.Failure) {
        val current = _uiState.value.detail as? DetailState.Content
        val submissionId = current?.submission?.id
        val message = errorMessage(failure.code, failure.retryAfterSeconds)
        // Operator precedence groups this as (neither conflict nor invalid_state) or no submission
        // id. Only a conflict or invalid_state with a known id goes on to re-fetch.
        if (failure.code != "conflict" && failure.code != "invalid_state" || submissionId == null) {
            failDetailAction(action, message)
            return
        }
        viewModelScope.launch {
            // The fresh copy replaces the stale one, so the user sees the current state together
            // with the error for the attempted action.
            when (val fresh = getSubmission.getSettings(submissionId)) {
                is SubmissionResult.Success -> _uiState.update {
                    it.copy(
                        detail = DetailState.Content(
                            submission = fresh.submission,
                            actionError = DetailActionError(action, message),
                        )
                    )
                }

                is SubmissionResult.Failure -> failDetailAction(action, message)
            }
        }
    }

    /**
     * Only Compose drafts are saved. Each call cancels the previous job, so a burst of edits
     * closer together than 500 ms saves only the last draft.
     */
    private fun scheduleDraftPersist(draft: ExamSubmissionDraft) {
        val form = _uiState.value.form ?: return
        if (form.mode !is SubmissionMode.Compose) return
        draftPersistJob?.cancel()
        draftPersistJob = viewModelScope.launch {
            delay(500)
            saveDraft.saveDraft(draft)
        }
    }

    private fun handleWriteFailure(failure: SubmissionResult.Failure, draft: ExamSubmissionDraft) {
        val isDuplicate = failure.code == "duplicate_question"
        _uiState.update {
            // If the form was closed while the request ran, the failure is dropped.
            val form = it.form ?: return@update it
            it.copy(
                form = form.copy(
                    syncInFlight = false,
                    errorCode = failure.code,
                    retryAfterSeconds = failure.retryAfterSeconds,
                    ownSimilarCount = failure.dedup?.ownSimilar?.size ?: 0,
                    duplicateRejectedDraft = if (isDuplicate) {
                        // Remembers the exact draft the server rejected as a duplicate. submit
                        // compares later attempts against it.
                        draft
                    } else {
                        // Any other failure keeps the previous duplicate record, so it is not
                        // forgotten after an unrelated error.
                        form.duplicateRejectedDraft
                    },
                    showValidation = form.showValidation || failure.code == "invalid_request",
                )
            )
        }
    }

    private suspend fun onWriteSuccess(
        submission: ExamSubmission,
        replayed: Boolean,
        dedup: ExamSubmissionDedup?,
    ) {
        // Matches to the newly created submission itself are excluded, so only other similar
        // questions trigger the notice.
        val hasOtherSimilar = dedup?.ownSimilar.orEmpty().any { it.id != submission.id }
        // The pending save is stopped before clearDraft runs. Otherwise a debounced save could
        // write the submitted draft back after it had been cleared.
        draftPersistJob?.cancel()
        draftPersistJob = null
        clearDraft.clearDraft()
        _uiState.update {
            it.copy(
                route = ExamRoute.Detail,
                form = null,
                detail = DetailState.Content(
                    submission = submission,
                    actionError = when {
                        // A replayed result takes priority over the similar-question notice. These
                        // notices reuse the actionError slot with their own action types.
                        replayed -> DetailActionError(DetailAction.ReplayNotice, "这份内容此前已提交成功，以下为当前审核状态")
                        hasOtherSimilar -> DetailActionError(DetailAction.SimilarNotice, "提交成功。你之前也投过相近的题，可在「我的投稿」中对照查看")
                        else -> null
                    },
                ),
            )
        }
        refreshList()
    }

    private fun refreshEligibility() {
        viewModelScope.launch {
            val status = getExamStatus.getCurrentProfile()
            _uiState.update { it.copy(eligibility = status.toEligibility()) }
        }
    }

    /**
     * Clears the in-progress marker and records the error on the current detail. If the detail is
     * no longer Content, nothing changes.
     */
    private fun failDetailAction(action: DetailAction, message: String) {
        _uiState.update {
            val current = it.detail as? DetailState.Content ?: return@update it
            it.copy(
                detail = current.copy(
                    actionInProgress = null,
                    actionError = DetailActionError(action, message),
                )
            )
        }
    }

    /**
     * Builds a Compose-mode form for the given draft. Every other form field takes its default, so
     * errors and flags start out cleared.
     */
    private fun freshForm(draft: ExamSubmissionDraft): SubmissionFormState = SubmissionFormState(
        mode = SubmissionMode.Compose(),
        draft = draft,
    )

    /**
     * Compares trimmed bodies, the options produced by buildOptions from each draft's option
     * texts, and the correct option. For example, a body of "Q " and a body of "Q" count as the
     * same.
     */
    private fun isSameDraft(
        previous: ExamSubmissionDraft,
        current: ExamSubmissionDraft,
    ): Boolean = previous.body.trim() == current.body.trim() &&
        ExamSubmissionDraft.buildOptions(previous.optionTexts) ==
        ExamSubmissionDraft.buildOptions(current.optionTexts) &&
        previous.correctOption == current.correctOption
}
