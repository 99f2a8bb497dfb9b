/*
 * Turns playback QoE reports into Sentry data and scrubs outgoing payloads. buildErrorEvent maps
 * an error report to a SentryEvent. buildPlaybackTransaction starts, fills and finishes a
 * transaction through the static Sentry API, and returns its id only when the transaction is
 * sampled. The scrub functions run LogRedactor over messages, exceptions, tags, span data and
 * breadcrumbs, either redacting in place or returning null to drop the item. isForceKept reads the
 * flag that buildPlaybackTransaction puts in the custom sampling context.
 */
package com.obnetor.xfdm.core.observability

import io.sentry.Breadcrumb
import io.sentry.CustomSamplingContext
import io.sentry.Instrumenter
import io.sentry.MeasurementUnit
import io.sentry.SamplingContext
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryLongDate
import io.sentry.SpanContext
import io.sentry.SpanId
import io.sentry.SpanStatus
import io.sentry.TransactionContext
import io.sentry.TransactionOptions
import io.sentry.protocol.Message
import io.sentry.protocol.SentryId
import io.sentry.protocol.SentryTransaction
import io.sentry.protocol.TransactionNameSource
import java.util.Date
import kotlin.math.max

// 客户端上报桥接：把播放会话/错误映射为 Sentry 事件或 Transaction。

private val HEX_ID_PATTERN = Regex("^[0-9a-f]{32}$")

/**
 * A span op must be "playback." followed by 1 to 16 lowercase letters, such as "playback.buffer";
 * other spans are skipped.
 */
private val PLAYBACK_NAME_PATTERN = Regex("^playback\\.[a-z]{1,16}$")

/**
 * A measurement name must start with a lowercase letter, followed by up to 31 lowercase letters,
 * digits or underscores.
 */
private val EVENT_NAME_PATTERN = Regex("^[a-z][a-z0-9_]{0,31}$")

/**
 * A sessionId of 32 lowercase hex characters becomes the trace id, so error and session reports
 * for one session share it; any other sessionId gets a new random id.
 */
internal fun PlaybackQoeErrorReport.sentryIdFromError(): SentryId {
    return if (HEX_ID_PATTERN.matches(sessionId)) SentryId(sessionId) else SentryId()
}

internal fun PlaybackQoeSessionReport.sentryIdFromPlayback(): SentryId {
    return if (HEX_ID_PATTERN.matches(sessionId)) SentryId(sessionId) else SentryId()
}

/**
 * Mutates and returns the same event; params that redact to null become "".
 */
internal fun scrubEvent(event: SentryEvent): SentryEvent {
    event.message?.let { current ->
        current.message = LogRedactor.INSTANCE.redact(current.message)
        current.formatted = LogRedactor.INSTANCE.redact(current.formatted)
        current.params = current.params?.map { LogRedactor.INSTANCE.redact(it) ?: "" }
    }
    event.exceptions?.forEach { item ->
        item.value = LogRedactor.INSTANCE.redact(item.value)
    }
    // Tags are iterated over a copy so setTag can write during the loop, and a sensitive value is
    // replaced entirely with "redacted".
    event.tags?.toMap()?.forEach { (key, value) ->
        if (LogRedactor.INSTANCE.containsSensitiveData(value)) event.setTag(key, "redacted")
    }
    event.breadcrumbs?.forEach { breadcrumb ->
        breadcrumb.scrubBreadcrumbData()
    }
    return event
}

/**
 * Sensitive text in the transaction name, a span description or a String span value drops the
 * whole transaction (null); non-String values are checked as null. Tags and breadcrumbs are only
 * redacted.
 */
internal fun scrubTransaction(transaction: SentryTransaction): SentryTransaction? {
    if (LogRedactor.INSTANCE.containsSensitiveData(transaction.transaction)) return null
    if (transaction.spans.any { LogRedactor.INSTANCE.containsSensitiveData(it.description) }) return null
    if (transaction.spans.any { span ->
            span.data?.values?.any { value -> LogRedactor.INSTANCE.containsSensitiveData(value as? String) } == true
        }
    ) return null
    transaction.tags?.toMap()?.forEach { (key, value) ->
        if (LogRedactor.INSTANCE.containsSensitiveData(value)) transaction.setTag(key, "redacted")
    }
    transaction.breadcrumbs?.forEach { breadcrumb ->
        breadcrumb.scrubBreadcrumbData()
    }
    return transaction
}

/**
 * Drops http breadcrumbs and any breadcrumb whose url LogRedactor reports as a media URL; all
 * others are redacted in place.
 */
internal fun scrubBreadcrumb(breadcrumb: Breadcrumb): Breadcrumb? {
    val url = breadcrumb.getData("url") as? String
    if (breadcrumb.type == "http" || LogRedactor.INSTANCE.isMediaUrl(url)) return null
    breadcrumb.scrubBreadcrumbData()
    return breadcrumb
}

/**
 * Only String data values flagged as sensitive are rewritten; iterating a copy lets setData write
 * during the loop.
 */
private fun Breadcrumb.scrubBreadcrumbData() {
    message = LogRedactor.INSTANCE.redact(message)
    data.toMap().forEach { (key, value) ->
        if (value is String && LogRedactor.INSTANCE.containsSensitiveData(value)) {
            setData(key, LogRedactor.INSTANCE.redact(value) ?: "")
        }
    }
}

internal fun isForceKept(context: SamplingContext): Boolean {
    // Only a Boolean true counts. buildPlaybackTransaction sets this key from
    // report.forceSample.
    return context.customSamplingContext?.get("xfdm.force_keep") == true
}

/**
 * The tags are the sanitized report tags plus app_channel, which overwrites any report tag of that
 * name. The level is WARNING only when the "recovered" tag is exactly "true".
 */
internal fun buildErrorEvent(
    report: PlaybackQoeErrorReport,
    channel: String,
): SentryEvent {
    val normalizedTags = LinkedHashMap(TagSanitizer.sanitize(report.tags))
        .apply {
            this["app_channel"] = channel
        }
    val recovered = normalizedTags["recovered"] == "true"
    val errorStage = normalizedTags["error_stage"] ?: "unknown"
    // The fingerprint groups events by stage and code; for example, stage "decode" with only
    // issue_error "E42" gives ["xfdm_playback_error", "decode", "E42"].
    val errorCode = normalizedTags["error_code"] ?: normalizedTags["issue_error"] ?: "unknown"
    val exception = report.cause?.let(SentryEventMapper::sanitize)

    return SentryEvent(exception).apply {
        timestamp = Date(report.atEpochMs)
        level = if (recovered) SentryLevel.WARNING else SentryLevel.ERROR
        message = Message().apply { message = "playback.error" }
        transaction = "playback"
        fingerprints = listOf("xfdm_playback_error", errorStage, errorCode)
        setTag("xfdm.playback", "1")
        normalizedTags.forEach { (key, value) -> setTag(key, value) }
        // The cause's class name is capped at 160 characters.
        report.cause?.let { setTag("cause_type", it.javaClass.name.take(160)) }
        contexts.setTrace(
            SpanContext(report.sentryIdFromError(), SpanId(), "playback.session", null, null),
        )
        contexts["xfdm_playback"] = LinkedHashMap(normalizedTags)
    }
}

/**
 * Returns the event id string only when the finished transaction was sampled and its id is not the
 * empty id, after passing it through eventIdOrNull.
 */
internal fun buildPlaybackTransaction(
    report: PlaybackQoeSessionReport,
    channel: String,
): String? {
    val transactionContext = TransactionContext(report.sentryIdFromPlayback(), SpanId(), null, null, null)
    transactionContext.setName("playback")
    transactionContext.setTransactionNameSource(TransactionNameSource.CUSTOM)
    transactionContext.operation = "playback.session"

    val startedAtNanos = report.startedAtEpochMs.toNanos()
    // The end is clamped so it never precedes the start.
    val endedAtNanos = max(report.endedAtEpochMs, report.startedAtEpochMs).toNanos()
    val options = TransactionOptions().apply {
        startTimestamp = SentryLongDate(startedAtNanos)
        // Not binding to the scope keeps this transaction from becoming the current one for other
        // code.
        isBindToScope = false
        customSamplingContext = CustomSamplingContext().apply {
            set("xfdm.force_keep", report.forceSample)
        }
    }

    val transaction = Sentry.startTransaction(transactionContext, options)
    val normalizedTags = LinkedHashMap(TagSanitizer.sanitize(report.tags))
        .apply {
            this["app_channel"] = channel
        }
    transaction.setTag("xfdm.playback", "1")
    normalizedTags.forEach { (key, value) -> transaction.setTag(key, value) }
    transaction.setContext("xfdm_playback", LinkedHashMap(normalizedTags))

    report.measurements.forEach { (name, value) ->
        val longValue = value.toLong()
        if (EVENT_NAME_PATTERN.matches(name)) {
            val unit = measurementUnit(name)
            if (unit == null) {
                transaction.setMeasurement(name, longValue)
            } else {
                transaction.setMeasurement(name, longValue, unit)
            }
        }
    }

    report.spans.forEach { span ->
        if (!PLAYBACK_NAME_PATTERN.matches(span.op)) return@forEach
        // Span times are clamped into the session window, with the end never before the clamped
        // start; for example, session 1000–2000 and span 900–2500 become 1000–2000.
        val clampedStart = span.startedAtEpochMs.coerceIn(report.startedAtEpochMs, max(report.endedAtEpochMs, report.startedAtEpochMs))
        val clampedEnd = span.endedAtEpochMs.coerceIn(clampedStart, max(report.endedAtEpochMs, report.startedAtEpochMs))
        val child = transaction.startChild(span.op, null, SentryLongDate(clampedStart.toNanos()), Instrumenter.SENTRY)
        child.finish(SpanStatus.OK, SentryLongDate(clampedEnd.toNanos()))
    }

    transaction.finish(SpanStatus.OK, SentryLongDate(endedAtNanos))
    // Unsampled transactions return null even though they were finished.
    if (transaction.isSampled != true) return null
    val eventId = transaction.eventId.toString()
        .takeIf { it != SentryId.EMPTY_ID.toString() }
    return eventId?.eventIdOrNull()
}

/**
 * Names ending in "_ms" get milliseconds, two fixed names get byte and "kbps", and any other name
 * gets null, so it is sent without a unit.
 */
internal fun measurementUnit(name: String): MeasurementUnit? {
    return when {
        name.endsWith("_ms") -> MeasurementUnit.Duration.MILLISECOND
        name == "bytes_loaded" -> MeasurementUnit.Information.BYTE
        name == "throughput_kbps_avg" -> MeasurementUnit.Custom("kbps")
        else -> null
    }
}

private fun Long.toNanos(): Long {
    // Converts epoch milliseconds to the nanoseconds that SentryLongDate takes; for example, 1500
    // becomes 1_500_000_000.
    return this * 1_000_000L
}
