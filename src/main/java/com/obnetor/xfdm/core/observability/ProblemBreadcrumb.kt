/*
 * One feature and operation step, with its state stored both raw and normalized.
 */
package com.obnetor.xfdm.core.observability

data class ProblemBreadcrumb(
    val feature: ProblemFeature,
    val operation: ProblemOperation,
    val state: String,
    val context: ProblemContext,
) {
    /**
     * Computed once at construction. As a body property, it is left out of equals, hashCode and
     * copy.
     */
    val normalizedState = ProblemContext.normalizeState(state)
}
