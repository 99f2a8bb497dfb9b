package com.obnetor.xfdm.core.network

import io.github.jan.supabase.gotrue.exception.AuthRestException

/**
 * Codes are matched after lowercasing, so every entry here must be lowercase.
 */
private val invalidRefreshCodes =
  listOf(
    "invalid_grant",
    "refresh_token_not_found",
    "refresh_token_already_used",
    "session_not_found",
    "session_expired",
    "user_not_found",
    "user_banned",
  )

/**
 * True when this throwable or one of its causes is a 4xx auth rejection whose error code says the
 * refresh token or session is no longer valid. Other statuses and other exceptions give false.
 */
fun Throwable.isInvalidRefreshError(): Boolean =
  generateSequence(this, ::unwrapCause)
    .mapNotNull {
      when (it) {
        is AuthRestException ->
          it.error.takeIf {
            // The takeIf lambda ignores its own argument; `it` is the exception from the outer
            // sequence, so the status check applies to that exception.
            _: String? ->
            it.statusCode in 400..499
          }

        is RefreshHttpException ->
          it.code.takeIf {
            _: String? ->
            it.status in 400..499
          }

        else -> null
      }
    }
    .any { it.lowercase() in invalidRefreshCodes }

/**
 * The walk ends at the first null cause.
 */
private fun unwrapCause(it: Throwable) = it.cause
