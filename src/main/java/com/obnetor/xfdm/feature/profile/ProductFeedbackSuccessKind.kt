/*
 * Three success outcomes for a product feedback submission.
 */
package com.obnetor.xfdm.feature.profile

enum class ProductFeedbackSuccessKind {
    Created,
    ExactDuplicate,
    MatchedPending,
}
