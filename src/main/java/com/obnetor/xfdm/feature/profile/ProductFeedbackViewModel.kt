/*
 * Backs a product-feedback screen that moves between submit, success, list and detail pages, all
 * rendered from one immutable UI state held in a StateFlow. As the title or area changes, a
 * debounced flow asks the matcher for similar existing issues. Submitting runs a duplicate check
 * that can end on the success page or open a duplicate sheet or a reroute sheet. Form fields, the
 * episode reference, the route confirmation flag and the submission key are kept in the
 * SavedStateHandle, so a restored screen resumes the same draft and resends the same key.
 */
package com.obnetor.xfdm.feature.profile

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.feedback.FeedbackRouteMode
import com.obnetor.xfdm.domain.model.feedback.ProductFeedbackErrorCode
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.obnetor.xfdm.domain.usecase.feedback.AddProductIssueOccurrenceUseCase
import com.obnetor.xfdm.domain.usecase.feedback.CreateProductIssueUseCase
import com.obnetor.xfdm.domain.usecase.feedback.GetProductFeedbackEnvLabelUseCase
import com.obnetor.xfdm.domain.usecase.feedback.GetProductIssueUseCase
import com.obnetor.xfdm.domain.usecase.feedback.ListMyProductIssuesUseCase
import com.obnetor.xfdm.domain.usecase.feedback.MatchProductIssuesUseCase
import com.obnetor.xfdm.domain.usecase.feedback.SupportProductIssueUseCase
import app.feedback.ProductIssueSummary
import app.feedback.AddProductIssueOccurrenceInput
import app.feedback.CreateIssueResult
import app.feedback.CreateProductIssueInput
import app.feedback.DuplicateCheckResult
import app.feedback.FeedbackListResult
import app.feedback.IssueDetailResult
import app.feedback.ProductFeedbackEpisodeRefs
import app.feedback.ProductIssueCandidate
import app.feedback.ProductIssueResult
import app.feedback.SemanticMatchResult
import java.util.UUID
import javax.inject.Inject

/**
 * Each user action updates the state through state.update. Network work runs in viewModelScope, so
 * it is cancelled when the ViewModel is cleared.
 */
@HiltViewModel
class ProductFeedbackViewModel @Inject constructor(
    private val matchIssues: MatchProductIssuesUseCase,
    private val createIssue: CreateProductIssueUseCase,
    private val supportIssue: SupportProductIssueUseCase,
    private val addOccurrence: AddProductIssueOccurrenceUseCase,
    private val listMyIssues: ListMyProductIssuesUseCase,
    private val getIssue: GetProductIssueUseCase,
    envLabel: GetProductFeedbackEnvLabelUseCase,
    private val savedState: SavedStateHandle,
) : ViewModel() {
    /**
     * Built once from the environment label and any draft stored in savedState. savedState is a
     * constructor property, so it is already set when restoreForm runs here.
     */
    private val state = MutableStateFlow(
        ProductFeedbackUiState(
            envLabel = envLabel.label(),
        ).restoreForm(),
    )
    /**
     * Raw query fed to the matcher pipeline. It starts empty, so the first debounced value gives
     * an empty snapshot without a network call.
     */
    private val matchQuery = MutableStateFlow(MatchQuery("", null))
    /**
     * Latest trimmed query that got past debounce. The filter compares against it, so only the
     * snapshot for the newest query reaches the state.
     */
    private var debouncedQuery = MatchQuery("", null)
    /**
     * Kept so that opening another detail cancels the previous load before it can overwrite the
     * newer issue.
     */
    private var detailJob: Job? = null
    /**
     * Id of the issue on the detail page. loadDetail replaces it with the id a merge redirect
     * points to.
     */
    private var issueId: String? = null
    /**
     * Key for occurrence notes only. submit reads its own key from savedState through
     * obtainSubmissionKey.
     */
    private var submissionKey = newKey()
    /**
     * Last list page loaded successfully. refreshList resets it to 1, and loadMoreList only
     * advances it on success.
     */
    private var page = 1

    val stateFlow: StateFlow<ProductFeedbackUiState> = state.asStateFlow()

    data class MatchQuery(
        val title: String,
        val area: ProductIssueArea?,
    ) {
        // Trimming happens here, so "abcd " and "abcd" count as the same query for
        // distinctUntilChanged and for the debouncedQuery filter.
        val trimmed: MatchQuery get() = copy(title = title.trim())
    }

    init {
        // A title restored from savedState is pushed into matchQuery, so matches reload after the
        // screen is recreated without the user typing again.
        val title = state.value.title
        if (title.isNotBlank()) {
            matchQuery.value = MatchQuery(title, state.value.area)
        }

        viewModelScope.launch {
            // Debounce waits 500 ms after the last edit. Trimming before distinctUntilChanged
            // means whitespace-only edits start no new match. mapLatest cancels an in-flight match
            // when a newer query arrives. The filter below then drops any snapshot whose query is
            // no longer the latest debounced one, so a slow reply never overwrites newer results.
            matchQuery
                .debounce(500)
                .map { it.trimmed.also { trimmed -> debouncedQuery = trimmed } }
                .distinctUntilChanged()
                .mapLatest { query ->
                    if (query.title.length < 4) return@mapLatest MatchSnapshot(
                        query = query,
                        candidates = emptyList(),
                        loading = false,
                    )
                    // Set only for queries long enough to hit the matcher. Short queries return
                    // above and clear loading through their snapshot.
                    state.update { it.copy(matchLoading = true) }
                    when (
                        val result =
                            matchIssues.match(query.title, query.area)
                    ) {
                        is SemanticMatchResult.Success -> {
                            MatchSnapshot(
                                query = query,
                                candidates = result.candidates,
                                loading = false,
                            )
                        }

                        is SemanticMatchResult.Failure -> {
                            // QueryTooShort from the matcher is treated like the local length
                            // check and clears the candidates.
                            if (result.code == ProductFeedbackErrorCode.QueryTooShort) {
                                MatchSnapshot(
                                    query = query,
                                    candidates = emptyList(),
                                    loading = false,
                                )
                            } else {
                                // Other failures keep the candidates already shown. Only
                                // RateLimited produces a message; other codes fail silently.
                                MatchSnapshot(
                                    query = query,
                                    candidates = state.value.matchCandidates,
                                    loading = false,
                                    info = if (result.code == ProductFeedbackErrorCode.RateLimited) {
                                        ProductFeedbackUtils.errorMessage(result.code)
                                    } else {
                                        null
                                    },
                                )
                            }
                        }
                    }
                }
                .filter { it.query == debouncedQuery }
                .collect { snapshot ->
                    state.update {
                        // A null snapshot info keeps any message already shown, so a successful
                        // match does not clear an unrelated notice.
                        it.copy(
                            matchCandidates = snapshot.candidates,
                            matchLoading = snapshot.loading,
                            infoMessage = snapshot.info ?: it.infoMessage,
                        )
                    }
                }
        }
    }

    fun updateTitle(value: String) {
        // Capped at 100 characters. For example, pasting 150 characters keeps the first 100, and
        // that capped value is what gets compared, saved and matched.
        val next = value.take(100)
        // Compared against the old title before the update. Any real change drops the route
        // confirmation, so the next submit goes back to Check mode.
        if (next != state.value.title) {
            setRouteConfirmed(false)
        }
        state.update { it.copy(title = next) }
        // Must run after state.update, because saveForm reads state.value.
        saveForm()
        // The area is read after the update, so the query pairs the new title with the current
        // area.
        matchQuery.value = MatchQuery(next, state.value.area)
    }

    fun updateDescription(value: String) {
        // Capped at 1000 characters. A changed description also drops route confirmation, in the
        // same way as the title.
        val next = value.take(1000)
        if (next != state.value.details) {
            setRouteConfirmed(false)
        }
        state.update { it.copy(details = next) }
        saveForm()
    }

    fun selectArea(area: ProductIssueArea) {
        state.update { it.copy(area = area) }
        saveForm()
        // Changing the area restarts matching with the current title, so candidates are filtered
        // by the new area after the debounce.
        matchQuery.value = MatchQuery(state.value.title, area)
    }

    fun setRouteType(type: ProductIssueType) {
        state.update { it.copy(type = type) }
        saveForm()
    }

    /**
     * true starts a fresh draft through resetForm. false only returns to the submit page and
     * closes overlays, keeping the draft.
     */
    fun showSubmitForm(show: Boolean) {
        if (show) {
            resetForm()
        } else {
            state.update {
                it.copy(
                    page = ProductFeedbackPage.Submit,
                    duplicateSheetVisible = false,
                    occurrenceDialogVisible = false,
                )
            }
        }
    }

    fun showList() {
        state.update {
            it.copy(
                page = ProductFeedbackPage.List,
                duplicateSheetVisible = false,
                occurrenceDialogVisible = false,
            )
        }
        // The list is reloaded from page 1 on every visit.
        refreshList()
    }

    fun openDetail(issueId: String) {
        // Stored before loading, so reopenDetail and submitOccurrence have a target even while the
        // request is in flight.
        this.issueId = issueId
        state.update {
            it.copy(
                page = ProductFeedbackPage.Detail,
                detail = null,
                detailLoading = true,
                detailError = null,
                occurrenceDialogVisible = false,
            )
        }
        // A previous load is cancelled so a slow earlier reply cannot replace the detail of the
        // issue just opened.
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            loadDetail(issueId = issueId, attempt = 0)
        }
    }

    fun reopenDetail() {
        // Does nothing if no detail has been opened since the last reset.
        this.issueId?.let(::openDetail)
    }

    fun openOccurrenceDialog() {
        // Each time the dialog opens, a new key is created. Retries of a failed note inside one
        // dialog send the same key.
        submissionKey = newKey()
        state.update { it.copy(occurrenceDialogVisible = true, occurrenceText = "", occurrenceSubmitting = false) }
    }

    fun resetForm() {
        // The saved submit key and the note key are replaced with separate new UUIDs.
        saveSubmissionKey(newKey())
        submissionKey = newKey()
        page = 1
        issueId = null
        setRouteConfirmed(false)
        saveReference(null)
        clearSavedForm()
        // Emptying the query makes the matcher emit an empty candidate list after the debounce.
        matchQuery.value = MatchQuery("", null)
        // Everything except envLabel returns to defaults.
        state.update { ProductFeedbackUiState(envLabel = it.envLabel) }
    }

    private fun refreshList() {
        viewModelScope.launch {
            page = 1
            // Clearing listLoadingMore here lets loadMoreList's guard pass again once the refresh
            // finishes.
            state.update { it.copy(listLoading = true, listLoadingMore = false, listError = null) }
            when (val result = listMyIssues.list(page = 1)) {
                is FeedbackListResult.Success -> {
                    state.update {
                        it.copy(
                            listItems = result.items.filterIsInstance<ProductIssueSummary>(),
                            listLoading = false,
                            listHasMore = result.hasMore,
                        )
                    }
                }

                is FeedbackListResult.Failure -> {
                    // A first-page failure goes into listError, unlike loadMoreList, which keeps
                    // its items and reports through infoMessage.
                    state.update {
                        it.copy(
                            listLoading = false,
                            listError = ProductFeedbackUtils.errorMessage(result.code),
                        )
                    }
                }
            }
        }
    }

    fun loadMoreList() {
        val current = state.value
        // Blocks a second request while the first page or another extra page is loading, and stops
        // once the server reports no more pages.
        if (!current.listHasMore || current.listLoading || current.listLoadingMore) return
        viewModelScope.launch {
            state.update { it.copy(listLoadingMore = true, listError = null) }
            // If the current page is 2, page 3 is requested. page stays 2 until that request
            // succeeds, so a failed attempt asks for page 3 again.
            val nextPage = page + 1
            when (val result = listMyIssues.list(page = nextPage)) {
                is FeedbackListResult.Success -> {
                    page = nextPage
                    state.update {
                        it.copy(
                            listItems = it.listItems + result.items.filterIsInstance<ProductIssueSummary>(),
                            listLoadingMore = false,
                            listHasMore = result.hasMore,
                        )
                    }
                }

                is FeedbackListResult.Failure -> {
                    state.update {
                        it.copy(
                            listLoadingMore = false,
                            infoMessage = ProductFeedbackUtils.errorMessage(result.code),
                        )
                    }
                }
            }
        }
    }

    fun clearErrors() {
        // Only infoMessage is cleared. List and detail errors stay.
        state.update { it.copy(infoMessage = null) }
    }

    fun updateNote(value: String) {
        state.update { it.copy(occurrenceText = value.take(1000)) }
    }

    fun confirmAndSubmit() {
        // Route confirmation is saved before submit runs, so submit reads it and sends
        // FeedbackRouteMode.Confirmed.
        if (state.value.submitting) return
        setRouteConfirmed(true)
        state.update { it.copy(rerouteSheetVisible = false) }
        submit(confirmedDistinct = false)
    }

    fun handleBack(): Boolean {
        val current = state.value
        // Open overlays are closed first, in this order, before any page change. It returns false
        // only on the submit page with nothing open, leaving the back press to the caller.
        return when {
            current.occurrenceDialogVisible -> {
                dismissMessage()
                true
            }
            current.duplicateSheetVisible -> {
                dismissDialog()
                true
            }
            current.rerouteSheetVisible -> {
                dismissPrompt()
                true
            }
            else -> when (current.page) {
                ProductFeedbackPage.Submit -> false
                ProductFeedbackPage.Success -> {
                    // After a success, back starts a fresh draft.
                    showSubmitForm(true)
                    true
                }
                ProductFeedbackPage.List -> {
                    // From the list, back returns to the submit page and keeps the draft.
                    showSubmitForm(false)
                    true
                }
                ProductFeedbackPage.Detail -> {
                    // From detail, back goes to the list and reloads it.
                    showList()
                    true
                }
            }
        }
    }

    fun submitOccurrence() {
        // With no issue open there is nothing to attach the note to.
        val currentIssueId = issueId ?: return
        val text = state.value.occurrenceText.trim()
        // The trimmed note needs at least 4 characters. For example, "  ab  " trims to "ab",
        // length 2, and nothing is sent.
        if (text.length < 4 || state.value.occurrenceSubmitting) return
        viewModelScope.launch {
            state.update { it.copy(occurrenceSubmitting = true, infoMessage = null) }
            val result = addOccurrence.add(AddProductIssueOccurrenceInput(currentIssueId, text, submissionKey))
            if (result == CreateIssueResult.Success) {
                // The key is replaced only after success. A failed note keeps its key for the
                // retry.
                submissionKey = newKey()
                state.update {
                    it.copy(
                        occurrenceSubmitting = false,
                        occurrenceText = "",
                        occurrenceDialogVisible = false,
                        infoMessage = "已补充说明，感谢提供线索",
                    )
                }
                // Runs inside the same coroutine, so the refreshed detail appears after the dialog
                // has closed.
                loadDetail(currentIssueId, 0)
            } else if (result is CreateIssueResult.Failure) {
                state.update {
                    it.copy(
                        occurrenceSubmitting = false,
                        infoMessage = ProductFeedbackUtils.errorMessage(result.code),
                    )
                }
            }
        }
    }

    fun supportCandidate(issueId: String) {
        // A blank id returns before any network call.
        if (issueId.isBlank()) return
        viewModelScope.launch {
            when (val result = supportIssue.support(issueId)) {
                is ProductIssueResult.Success -> {
                    // The same issue can show up in the match results and in the duplicate sheet,
                    // so both lists are marked. A null supporterCount stays null instead of
                    // becoming 1.
                    state.update { current ->
                        current.copy(
                            matchCandidates = current.matchCandidates.map {
                                if (it.publicId == issueId) {
                                    it.copy(
                                        supported = true,
                                        supporterCount = it.supporterCount?.plus(1),
                                    )
                                } else {
                                    it
                                }
                            },
                            duplicateCandidates = current.duplicateCandidates.map {
                                if (it.publicId == issueId) {
                                    it.copy(
                                        supported = true,
                                        supporterCount = it.supporterCount?.plus(1),
                                    )
                                } else {
                                    it
                                }
                            },
                            infoMessage = "已支持，处理进展会通知你",
                        )
                    }
                }

                is ProductIssueResult.Failure -> {
                    state.update {
                        it.copy(
                            infoMessage = ProductFeedbackUtils.errorMessage(result.code),
                        )
                    }
                }
            }
        }
    }

    fun supportDetail() {
        val detail = state.value.detail ?: return
        // Skipped if the issue is already supported, its status is terminal, or a support request
        // is still running.
        if (detail.supported || detail.status.isTerminal || state.value.detailSupporting) return
        viewModelScope.launch {
            state.update { it.copy(detailSupporting = true, infoMessage = null) }
            when (val result = supportIssue.support(detail.publicId)) {
                is ProductIssueResult.Success -> {
                    state.update {
                        it.copy(
                            detail = it.detail?.copy(
                                supported = true,
                                supporterCount = it.detail.supporterCount + 1,
                            ),
                            detailSupporting = false,
                            infoMessage = "已支持，处理进展会通知你",
                        )
                    }
                }

                is ProductIssueResult.Failure -> {
                    state.update {
                        it.copy(
                            detailSupporting = false,
                            infoMessage = ProductFeedbackUtils.errorMessage(result.code),
                        )
                    }
                }
            }
        }
    }

    fun applyPrefill(prefill: ProductFeedbackPrefill) {
        // The flag is kept in savedState, so the prefill runs once per saved state. A recreated
        // screen keeps the user's edited draft and does not overwrite it with the prefill again.
        if (savedState.get<Boolean>(KEY_PREFILL_APPLIED) == true) return
        savedState[KEY_PREFILL_APPLIED] = true
        // The episode reference is stored now and read back by readReference when the form is
        // submitted.
        saveReference(prefill.episodeRefs)
        matchQuery.value = MatchQuery(prefill.title, prefill.area)
        state.update {
            it.copy(
                page = ProductFeedbackPage.Submit,
                type = prefill.type,
                area = prefill.area,
                title = prefill.title.take(100),
                details = prefill.details.take(1000),
            )
        }
        saveForm()
    }

    fun dismissDialog() {
        state.update { it.copy(duplicateSheetVisible = false) }
    }

    fun dismissPrompt() {
        state.update { it.copy(rerouteSheetVisible = false) }
    }

    fun dismissMessage() {
        state.update { it.copy(occurrenceDialogVisible = false, occurrenceText = "") }
    }

    /**
     * Needs an area and a trimmedTitle of at least 4 characters. The state snapshot and route mode
     * are captured before launch. Blank details are sent as null.
     */
    fun submit(confirmedDistinct: Boolean) {
        val current = state.value
        // Submission needs a selected area. Without one, submit returns before any state change.
        val area = current.area ?: return
        if (current.trimmedTitle.length < 4 || current.submitting) return
        // Read at call time, before launch. A confirmation made after this point applies only to
        // the next submit.
        val routeMode = if (isRouteConfirmed()) FeedbackRouteMode.Confirmed else FeedbackRouteMode.Check
        viewModelScope.launch {
            state.update {
                it.copy(
                    submitting = true,
                    duplicateSheetVisible = false,
                    rerouteSheetVisible = false,
                    infoMessage = null,
                )
            }
            when (
                val result =
                    createIssue.create(
                        CreateProductIssueInput(
                            title = current.trimmedTitle,
                            details = current.trimmedDetails.takeIf { it.isNotBlank() },
                            type = current.type,
                            area = area,
                            submissionKey = obtainSubmissionKey(),
                            confirmedDistinct = confirmedDistinct,
                            routeMode = routeMode,
                            episodeRefs = readReference(),
                        ),
                    )
            ) {
                is DuplicateCheckResult.Created -> {
                    showSuccess(ProductFeedbackSuccessKind.Created, result.publicId)
                }

                is DuplicateCheckResult.ExactDuplicate -> {
                    showSuccess(ProductFeedbackSuccessKind.ExactDuplicate, result.publicId)
                }

                is DuplicateCheckResult.MatchedPending -> {
                    // MatchedPending gives no public id, so the success page shows none.
                    showSuccess(ProductFeedbackSuccessKind.MatchedPending, null)
                }

                is DuplicateCheckResult.PossibleDuplicate -> {
                    // The draft and saved form stay unchanged. Only the duplicate sheet opens with
                    // the candidates.
                    state.update {
                        it.copy(
                            duplicateCandidates = result.candidates,
                            duplicateSheetVisible = true,
                            submitting = false,
                        )
                    }
                }

                is DuplicateCheckResult.SuggestBrasaNex -> {
                    // Opens the reroute sheet. confirmAndSubmit then sends the same draft again in
                    // Confirmed mode.
                    state.update {
                        it.copy(
                            rerouteAnime = result.anime,
                            rerouteSheetVisible = true,
                            submitting = false,
                        )
                    }
                }

                is DuplicateCheckResult.Failure -> {
                    // On failure the draft stays, so the user can submit again with the same key.
                    state.update {
                        it.copy(
                            submitting = false,
                            infoMessage = ProductFeedbackUtils.errorMessage(result.code),
                        )
                    }
                }
            }
        }
    }

    private suspend fun loadDetail(issueId: String, attempt: Int) {
        when (val result = getIssue.get(issueId)) {
            is IssueDetailResult.Success -> {
                // The resolved id may differ from the id requested when redirects were followed.
                // Storing it points later notes and reopenDetail at the final issue.
                this.issueId = result.detail.publicId
                state.update {
                    it.copy(
                        listItems = it.listItems.map { item ->
                            if (item.publicId == result.detail.publicId) item.copy(isMine = result.detail.isMine) else item
                        },
                        detail = result.detail,
                        detailLoading = false,
                        detailError = null,
                    )
                }
            }

            is IssueDetailResult.Merged -> {
                // Follow merge redirects at most three times
                if (attempt >= 3) {
                    state.update { it.copy(detailLoading = false, detailError = "反馈已合并，请稍后重试") }
                    return
                }
                this.issueId = result.mergedInto
                loadDetail(result.mergedInto, attempt + 1)
            }

            is IssueDetailResult.Failure -> {
                state.update {
                    it.copy(
                        detailLoading = false,
                        detailError = ProductFeedbackUtils.errorMessage(result.code),
                    )
                }
            }
        }
    }

    private fun showSuccess(kind: ProductFeedbackSuccessKind, publicId: String?) {
        // Replacing the saved key means the next draft gets a key of its own.
        saveSubmissionKey(newKey())
        setRouteConfirmed(false)
        saveReference(null)
        clearSavedForm()
        matchQuery.value = MatchQuery("", null)
        state.update {
            // The state is rebuilt from defaults, so the form, candidates and list are all
            // cleared. Only envLabel is carried over.
            ProductFeedbackUiState(
                page = ProductFeedbackPage.Success,
                envLabel = it.envLabel,
                successKind = kind,
                successPublicId = publicId,
            )
        }
    }

    private fun ProductFeedbackUiState.restoreForm(): ProductFeedbackUiState {
        // The saved title marks that a draft exists. Without it nothing is restored, even if other
        // keys are set.
        val title = savedState.get<String>(KEY_FORM_TITLE) ?: return this
        return copy(
            title = title,
            details = savedState.get<String>(KEY_FORM_DETAILS) ?: "",
            type = savedState.get<String>(KEY_FORM_TYPE)?.let { ProductIssueType.fromCode(it) } ?: type,
            area = savedState.get<String>(KEY_FORM_AREA)?.let { code ->
                ProductIssueArea.entries.firstOrNull { it.code == code }
            },
        )
    }

    private fun saveForm() {
        val current = state.value
        // All four fields are written together from the current state, so restoreForm always sees
        // a consistent draft.
        savedState[KEY_FORM_TITLE] = current.title
        savedState[KEY_FORM_DETAILS] = current.details
        savedState[KEY_FORM_TYPE] = current.type.code
        savedState[KEY_FORM_AREA] = current.area?.code
    }

    private fun clearSavedForm() {
        // Removing the title key is enough to make restoreForm skip restoring. The other keys are
        // removed as well.
        listOf(KEY_FORM_TITLE, KEY_FORM_DETAILS, KEY_FORM_TYPE, KEY_FORM_AREA).forEach { savedState.remove<Any>(it) }
    }

    private fun saveReference(refs: ProductFeedbackEpisodeRefs?) {
        // Passing null writes null to all three keys, which clears the stored reference.
        val normalized = refs?.normalize()
        savedState[KEY_REF_ANIME_ID] = normalized?.animeId
        savedState[KEY_REF_EPISODE_ID] = normalized?.episodeId
        savedState[KEY_REF_PLAYER_CODE] = normalized?.playerCode
    }

    /**
     * Built from whatever keys are present and then normalized. After saveReference(null), all
     * three fields are null.
     */
    private fun readReference(): ProductFeedbackEpisodeRefs? = ProductFeedbackEpisodeRefs(
        animeId = savedState[KEY_REF_ANIME_ID],
        episodeId = savedState[KEY_REF_EPISODE_ID],
        playerCode = savedState[KEY_REF_PLAYER_CODE],
    ).normalize()

    private fun setRouteConfirmed(value: Boolean) {
        savedState[KEY_ROUTE_CONFIRMED] = value
    }

    /**
     * A missing key counts as not confirmed.
     */
    private fun isRouteConfirmed(): Boolean = savedState.get<Boolean>(KEY_ROUTE_CONFIRMED) == true

    private fun saveSubmissionKey(value: String) {
        savedState[KEY_SUBMISSION_KEY] = value
    }

    private fun obtainSubmissionKey(): String {
        val key = savedState.get<String>(KEY_SUBMISSION_KEY)
        if (key != null) return key
        // Created lazily and saved at once, so a retry after recreation reuses it.
        return newKey().also(::saveSubmissionKey)
    }

    /**
     * One matcher result tagged with the query it answers. Results are accepted only when that
     * query is still the latest debounced one.
     */
    data class MatchSnapshot(
        val query: MatchQuery,
        val candidates: List<ProductIssueCandidate>,
        val loading: Boolean,
        val info: String? = null,
    )

    /**
     * Key names share one prefix, which keeps them apart from other entries in the same
     * SavedStateHandle.
     */
    private companion object {
        const val KEY_FORM_TITLE = "product_feedback.form_title"
        const val KEY_FORM_DETAILS = "product_feedback.form_details"
        const val KEY_FORM_TYPE = "product_feedback.form_type"
        const val KEY_FORM_AREA = "product_feedback.form_area"
        const val KEY_SUBMISSION_KEY = "product_feedback.submission_key"
        const val KEY_REF_ANIME_ID = "product_feedback.ref_anime_id"
        const val KEY_REF_EPISODE_ID = "product_feedback.ref_episode_id"
        const val KEY_REF_PLAYER_CODE = "product_feedback.ref_player_code"
        const val KEY_ROUTE_CONFIRMED = "product_feedback.route_confirmed"
        const val KEY_PREFILL_APPLIED = "product_feedback.prefill_applied"

        /**
         * A random UUID string is used for submission keys.
         */
        fun newKey(): String = UUID.randomUUID().toString()
    }
}
