/*
 * Puts a local draft store and a remote source behind the content repository, turning exceptions
 * from either into failure results instead of letting them escape. Submitting obtains a key from
 * the store, sends it to the remote with the draft, then clears idempotency state unless the
 * outcome was a network failure. Draft save, load and clear use only the store; listing, fetching,
 * revising, visibility and withdrawal use only the remote.
 */
package com.obnetor.xfdm.data.repository.profile

import com.obnetor.xfdm.data.supabase.profile.ProfileRemoteSource
import com.obnetor.xfdm.domain.repository.ContentRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import app.profile.ExamSubmission
import app.profile.ExamSubmissionDraft
import app.profile.ProfileResult
import app.profile.SubmissionResult

@Singleton
class ExamSubmissionRepositoryImpl @Inject constructor(
    private val remote: ProfileRemoteSource,
    private val draftStore: ExamSubmissionDraftStore
) : ContentRepository {

    override suspend fun submit(
        draft: ExamSubmissionDraft
    ): SubmissionResult {
        // The key is obtained before any remote call, so a storage error sends nothing and returns
        // the local_storage failure.
        val key = resultOf { draftStore.obtainSubmissionKey(draft) }
            .getOrElse { return SubmissionResult.Failure("local_storage") }

        val result = resultOf { remote.submit(key, draft) }
            .getOrElse { return SubmissionResult.Failure("network") }

        // A network failure, whether returned here or thrown and caught above, leaves idempotency
        // state uncleared; success or any other failure code clears it.
        if (result is SubmissionResult.Failure && result.code == "network") {
            return result
        }

        // A failed cleanup does not change the submission result.
        resultOf { draftStore.clearIdempotency() }
        return result
    }

    /**
     * Save errors are dropped, so callers cannot tell whether the draft was stored.
     */
    override suspend fun saveDraft(draft: ExamSubmissionDraft) {
        resultOf { draftStore.saveDraft(draft) }
    }

    /**
     * A thrown load error gives null, the same as having no draft.
     */
    override suspend fun loadDraft(): ExamSubmissionDraft? =
        resultOf { draftStore.loadDraft() }.getOrNull()

    override suspend fun clearDraft() {
        resultOf { draftStore.clearDraft() }
    }

    override suspend fun listMine(limit: Int, offset: Int): ProfileResult<ExamSubmission> =
        resultOf { remote.listMine(limit, offset) }.getOrElse { ProfileResult.Failure("network") }

    override suspend fun get(id: String): SubmissionResult =
        resultOf { remote.get(id) }.getOrElse { SubmissionResult.Failure("network") }

    override suspend fun revise(
        id: String,
        expectedVersion: Int,
        draft: ExamSubmissionDraft
    ): SubmissionResult =
        resultOf { remote.revise(id, expectedVersion, draft) }
            .getOrElse { SubmissionResult.Failure("network") }

    override suspend fun setContributorVisibility(
        id: String,
        show: Boolean,
        expectedAttributionVersion: Int
    ): SubmissionResult =
        resultOf { remote.setContributorVisibility(id, show, expectedAttributionVersion) }
            .getOrElse { SubmissionResult.Failure("network") }

    override suspend fun withdraw(id: String, expectedVersion: Int): SubmissionResult =
        resultOf { remote.withdraw(id, expectedVersion) }
            .getOrElse { SubmissionResult.Failure("network") }

    // Like runCatching, but lets coroutine cancellation propagate.
    private suspend fun <T> resultOf(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (throwable: Throwable) {
            // Any other Throwable, Errors included, becomes a failure value for the caller to map
            // to a code.
            Result.failure(throwable)
        }

    companion object
}
