/*
 * Content contract built around ExamSubmissionDraft, with suspending calls that save, publish,
 * load and clear drafts, add or remove int tags by content id, and update, delete or rate content.
 */
package com.obnetor.xfdm.domain.repository;

import app.profile.ExamSubmissionDraft;

import kotlin.coroutines.Continuation;

public interface ContentRepository {
  Object clearContent(Continuation continuation);

  Object publishContent(ExamSubmissionDraft examSubmissionDraft, Continuation continuation);

  Object saveContent(ExamSubmissionDraft examSubmissionDraft, Continuation continuation);

  Object loadDrafts(Continuation continuation);

  Object removeContentTag(String contentId, int tagId, Continuation continuation);

  Object updateContent(String contentId, boolean enabled, int value, Continuation continuation);

  /**
   * Needs the draft as well as the content id and tag id, while removeContentTag takes only the
   * two ids.
   */
  Object addContentTag(String contentId, int tagId, ExamSubmissionDraft examSubmissionDraft, Continuation continuation);

  Object deleteContent(String contentId, Continuation continuation);

  /**
   * Takes two int arguments named page and size.
   */
  Object rateContent(int page, int size, Continuation continuation);
}
