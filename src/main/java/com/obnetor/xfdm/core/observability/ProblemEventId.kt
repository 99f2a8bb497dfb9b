package com.obnetor.xfdm.core.observability

/**
 * No format is checked; any String is accepted as the value.
 */
@JvmInline
value class ProblemEventId(val value: String)

private val EVENT_ID_PATTERN = Regex("^[0-9a-f]{32}$")

/** An event id as the reporting SDK returns it (32 lowercase hex digits), or null for anything else. */
internal fun String.eventIdOrNull(): String? = takeIf { EVENT_ID_PATTERN.matches(it) }
