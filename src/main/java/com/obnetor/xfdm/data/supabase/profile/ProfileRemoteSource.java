/*
 * Suspending profile calls: fetch a profile and paged history, and save, update or fetch exam
 * results and set visibility for a user.
 */
package com.obnetor.xfdm.data.supabase.profile;

import app.profile.ExamSubmissionDraft;

import kotlin.coroutines.Continuation;

public interface ProfileRemoteSource {
    /**
     * Fetch, update and visibility calls take an int server; saveExamResult does not.
     */
    Object fetchExamResult(String userId, int server, Continuation continuation);

    Object fetchHistory(int page, int pageSize, Continuation continuation);

    Object fetchProfile(String userId, Continuation continuation);

    Object saveExamResult(String userId, ExamSubmissionDraft draft, Continuation continuation);

    Object updateExamResult(String userId, int server, ExamSubmissionDraft draft, Continuation continuation);

    Object updateVisibility(String userId, boolean isPublic, int server, Continuation continuation);
}
