/*
 * Writes update trace events to the Android log under one tag, each as a single line: event=name
 * followed by key=value pairs. Every event name, key and value passes through sanitize before it
 * is appended. statusName turns PackageInstaller status integers into readable labels for use as
 * field values.
 */
package com.obnetor.xfdm.core.update

import android.content.pm.PackageInstaller
import android.util.Log

internal object UpdateTraceLogger {
    private const val Tag = "XfdmUpdateTrace"

    fun info(event: String, vararg fields: Pair<String, Any?>) {
        Log.i(Tag, buildMessage(event, fields))
    }

    fun warn(event: String, vararg fields: Pair<String, Any?>) {
        Log.w(Tag, buildMessage(event, fields))
    }

    /**
     * Only the throwable's simple class name is logged, never its message or stack trace; a null
     * throwable gives an empty error_type.
     */
    fun error(event: String, throwable: Throwable?, vararg fields: Pair<String, Any?>) {
        Log.e(
            Tag,
            buildMessage(
                event = event,
                fields = arrayOf(*fields, "error_type" to (throwable?.javaClass?.simpleName ?: "")),
            ),
        )
    }

    /**
     * Codes not listed here fall through to UNKNOWN_ followed by the number, so an unexpected
     * status still gets a label.
     */
    fun statusName(status: Int): String = when (status) {
        PackageInstaller.STATUS_SUCCESS -> "SUCCESS"
        PackageInstaller.STATUS_FAILURE -> "FAILURE"
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "FAILURE_BLOCKED"
        PackageInstaller.STATUS_FAILURE_ABORTED -> "FAILURE_ABORTED"
        PackageInstaller.STATUS_FAILURE_INVALID -> "FAILURE_INVALID"
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "FAILURE_CONFLICT"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "FAILURE_STORAGE"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "FAILURE_INCOMPATIBLE"
        PackageInstaller.STATUS_FAILURE_TIMEOUT -> "FAILURE_TIMEOUT"
        PackageInstaller.STATUS_PENDING_USER_ACTION -> "PENDING_USER_ACTION"
        else -> "UNKNOWN_$status"
    }

    private fun buildMessage(event: String, fields: Array<out Pair<String, Any?>>): String {
        return buildString {
            append("event=")
            append(sanitize(event))
            fields.forEach { (key, value) ->
                append(' ')
                append(sanitize(key))
                append('=')
                append(sanitize(value))
            }
        }
    }

    /**
     * Any character other than a letter, a digit or one of . _ : / - becomes an underscore, and
     * the result is cut to 120 characters, so "a b=c" becomes "a_b_c"; a null value prints as
     * null.
     */
    private fun sanitize(value: Any?): String {
        return value.toString()
            .replace(Regex("[^A-Za-z0-9._:/-]"), "_")
            .take(120)
    }
}
