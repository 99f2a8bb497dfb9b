package com.obnetor.xfdm.core.observability

/**
 * No format is checked; any String is accepted as the value.
 */
@JvmInline
value class ProblemEventId(val value: String)
