/*
 * Turns an AppProblem and an optional cause into a Sentry event. The event's message, fingerprint
 * and tags come from the problem's feature, operation and code wire names. The cause is replaced
 * by a SanitizedProblemException built from the original class name and given its stack trace, so
 * the original message is not passed to it.
 */
package com.obnetor.xfdm.core.observability

import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message

internal object SentryEventMapper {
    fun toSentryEvent(problem: AppProblem, cause: Throwable?): SentryEvent {
        val context = linkedMapOf<String, String>().apply {
            putAll(problem.context.toMap())
            // cause_type is capped at 160 characters and written after the problem context, so it
            // replaces any context entry with the same key.
            cause?.let { put("cause_type", it.javaClass.name.take(160)) }
        }
        return SentryEvent(cause?.let(::sanitize)).apply {
            level = problem.severity.toSentryLevel()
            message = Message().apply {
                message = "${problem.feature.wireName}.${problem.operation.wireName}.${problem.code.wireName}"
            }
            // The fingerprint leaves out recovery and context, so events that differ only in those
            // fields group together.
            fingerprints = listOf(
                "xfdm_problem",
                problem.feature.wireName,
                problem.operation.wireName,
                problem.code.wireName,
            )
            setTag("xfdm.problem", "1")
            setTag("feature", problem.feature.wireName)
            setTag("operation", problem.operation.wireName)
            setTag("problem_code", problem.code.wireName)
            setTag("recovery", problem.recovery.wireName)
            // Each context entry also becomes a tag and can overwrite the fixed tags above if the
            // keys collide.
            context.forEach { (key, value) -> setTag(key, value) }
            if (context.isNotEmpty()) contexts.set("xfdm", context)
        }
    }

    fun sanitize(error: Throwable): Throwable = SanitizedProblemException(error.javaClass.name).also { sanitized ->
        sanitized.stackTrace = error.stackTrace
    }

    private fun ProblemSeverity.toSentryLevel(): SentryLevel =
        when (this) {
            ProblemSeverity.Info -> SentryLevel.INFO
            ProblemSeverity.Warning -> SentryLevel.WARNING
            ProblemSeverity.Error -> SentryLevel.ERROR
            ProblemSeverity.Fatal -> SentryLevel.FATAL
        }
}
