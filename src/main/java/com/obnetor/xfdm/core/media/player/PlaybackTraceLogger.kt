/*
 * Writes one-line key=value trace records to logcat under a fixed tag, each starting with the
 * session id and event name. Every name and value passes through sanitize, so caller fields cannot
 * break the space-separated layout.
 */
package com.obnetor.xfdm.core.media.player

import android.util.Log

object PlaybackTraceLogger {
  /**
   * Takes the second slash-separated segment. For example, "a/b1234567890abcdef/c" gives
   * "b1234567890a", while a missing or blank segment gives "unknown".
   */
  fun shortCacheKey(physicalCacheKey: String): String =
    physicalCacheKey.split('/').getOrNull(1)?.take(12)?.takeIf(String::isNotBlank)
      ?: "unknown"

  fun debug(sessionId: String, event: String, vararg fields: Pair<String, Any?>) {
    Log.d(TAG, format(sessionId, event, fields))
  }

  fun info(sessionId: String, event: String, vararg fields: Pair<String, Any?>) {
    Log.i(TAG, format(sessionId, event, fields))
  }

  fun warn(sessionId: String, event: String, vararg fields: Pair<String, Any?>) {
    Log.w(TAG, format(sessionId, event, fields))
  }

  fun error(
    sessionId: String,
    event: String,
    throwable: Throwable?,
    vararg fields: Pair<String, Any?>,
  ) {
    // error_type is appended after the caller's fields and is empty when throwable is null. Only
    // the class name is logged, never the message or stack trace.
    Log.e(
      TAG,
      format(
        sessionId,
        event,
        (fields.toList() + ("error_type" to (throwable?.javaClass?.simpleName ?: ""))).toTypedArray(),
      ),
    )
  }

  fun format(
    sessionId: String,
    event: String,
    fields: Array<out Pair<String, Any?>>,
  ): String = buildString {
    append("sid=")
    append(sanitize(sessionId))
    append(" event=")
    append(sanitize(event))
    fields.forEach { (name, value) ->
      append(' ')
      append(sanitize(name))
      append('=')
      append(sanitize(value))
    }
  }

  /**
   * Null becomes "null". Any character outside letters, digits, dot, underscore, colon and hyphen
   * becomes an underscore, and the result is cut to 96 characters.
   */
  fun sanitize(value: Any?): String =
    value.toString().replace(Regex("[^A-Za-z0-9._:-]"), "_").take(MAX_FIELD_VALUE_LENGTH)

  private const val TAG = "XfdmPlaybackTrace"
  private const val MAX_FIELD_VALUE_LENGTH = 96
}
