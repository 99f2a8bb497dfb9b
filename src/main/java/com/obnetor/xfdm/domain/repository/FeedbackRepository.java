/*
 * Feedback contract with suspending calls that submit a report or an issue, upload an occurrence
 * input, fetch one item by id or a page by skip and take, and delete by id.
 */
package com.obnetor.xfdm.domain.repository;

import app.feedback.AddProductIssueOccurrenceInput;
import app.feedback.CreateProductIssueInput;

import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea;

import kotlin.coroutines.Continuation;

public interface FeedbackRepository {
  Object submitReport(CreateProductIssueInput productIssueQuery, Continuation continuation);

  Object deleteFeedback(String id, Continuation continuation);

  Object fetchFeedback(String feedbackId, Continuation continuation);

  Object submitIssue(String title, ProductIssueArea selection, Continuation continuation);

  /**
   * skip and take are plain ints passed through as given.
   */
  Object fetchPage(int skip, int take, Continuation continuation);

  Object uploadAttachment(AddProductIssueOccurrenceInput input, Continuation continuation);

  /**
   * The only member that returns directly, without a Continuation.
   */
  String getDraftText();
}
