/*
 * Suspend-style product issue operations: create an issue from an input, fetch or remove one by
 * string id, change an issue's area, add an occurrence from an input, and list issues by page
 * number and page size.
 */
package com.obnetor.xfdm.data.supabase.feedback;

import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea;

import kotlin.coroutines.Continuation;

import app.feedback.AddProductIssueOccurrenceInput;
import app.feedback.CreateProductIssueInput;

public interface FeedbackRepository {
    Object createIssue(CreateProductIssueInput createProductIssueInput, Continuation continuation);

    Object removeIssue(String id, Continuation continuation);

    Object fetchIssue(String id, Continuation continuation);

    Object updateIssueArea(String id, ProductIssueArea productIssueArea, Continuation continuation);

    Object listIssues(int page, int pageSize, Continuation continuation);

    Object addOccurrence(AddProductIssueOccurrenceInput input, Continuation continuation);
}
