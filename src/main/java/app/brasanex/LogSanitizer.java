package app.brasanex;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

/**
 * Bounds and filters feedback diagnostics so that only range-checked numbers and pattern-free text
 * survive.
 */
public final class LogSanitizer {
   public static final LogSanitizer INSTANCE = new LogSanitizer();
   /**
    * Case-insensitive, and a match anywhere rejects the whole field. Plain words also match, so
    * "E_SESSION_LOST" is dropped.
    */
   public static final Regex SENSITIVE_PATTERN = new Regex("(https?://|www\\.|bearer\\s|eyj[a-z0-9_-]{10,}|token=|signature=|jwt|session|proof|secret)", RegexOption.IGNORE_CASE);

   /**
    * schemaVersion is not checked, so a record carrying only its version counts as empty.
    */
   public final boolean hasAnyField(BrasaNexDiagnostics diagnostics) {
      return diagnostics.getStage() != null
         || diagnostics.getErrorCode() != null
         || diagnostics.getHttpStatus() != null
         || diagnostics.getHasFirstFrame() != null
         || diagnostics.getWindowMs() != null
         || diagnostics.getStallCount() != null
         || diagnostics.getStallTotalMs() != null
         || diagnostics.getRetryCount() != null
         || diagnostics.getRouteSwitchResult() != null
         || diagnostics.getRequestId() != null
         || diagnostics.getPreflight() != null
         || diagnostics.getDanmakuSymptom() != null
         || diagnostics.getPlaybackMode() != null;
   }

   // Drops out-of-range numbers and free text that looks like a URL or credential.
   public final BrasaNexDiagnostics sanitize(BrasaNexDiagnostics diagnostics) {
      if (diagnostics == null) {
         return null;
      }
      // Only version 1 is accepted. Any other version yields null rather than partial output.
      if (diagnostics.getSchemaVersion() != 1) {
         return null;
      }

      String rawErrorCode = diagnostics.getErrorCode();
      String trimmedErrorCode;
      String errorCode;
      // Trimmed, then capped at 64 chars. Blank or pattern-matching values become null. requestId
      // follows the same rule.
      if (rawErrorCode == null || (trimmedErrorCode = StringsKt.trim((CharSequence) rawErrorCode).toString()) == null
         || (errorCode = StringsKt.take(trimmedErrorCode, 64)) == null || errorCode.length() <= 0
         || SENSITIVE_PATTERN.containsMatchIn(errorCode)) {
         errorCode = null;
      }

      String rawRequestId = diagnostics.getRequestId();
      String trimmedRequestId;
      String requestId;
      if (rawRequestId == null || (trimmedRequestId = StringsKt.trim((CharSequence) rawRequestId).toString()) == null
         || (requestId = StringsKt.take(trimmedRequestId, 64)) == null || requestId.length() <= 0
         || SENSITIVE_PATTERN.containsMatchIn(requestId)) {
         requestId = null;
      }

      Integer httpStatus = diagnostics.getHttpStatus();
      if (httpStatus != null) {
         int statusValue = httpStatus.intValue();
         // Valid HTTP status range is 100 to 599 inclusive.
         if (100 > statusValue || statusValue >= 600) {
            httpStatus = null;
         }
      } else {
         httpStatus = null;
      }

      Integer windowMs = diagnostics.getWindowMs();
      int windowValue;
      // Accepted range is 0 to 60000 ms inclusive, so 60001 is dropped. stallTotalMs uses the same
      // bound.
      if (windowMs == null || (windowValue = windowMs.intValue()) < 0 || windowValue >= 60001) {
         windowMs = null;
      }

      Integer stallTotalMs = diagnostics.getStallTotalMs();
      int stallTotalValue;
      if (stallTotalMs == null || (stallTotalValue = stallTotalMs.intValue()) < 0 || stallTotalValue >= 60001) {
         stallTotalMs = null;
      }

      Integer stallCount = diagnostics.getStallCount();
      int stallCountValue;
      // stallCount accepts 0 to 1000. retryCount below accepts 0 to 100.
      if (stallCount == null || (stallCountValue = stallCount.intValue()) < 0 || stallCountValue >= 1001) {
         stallCount = null;
      }

      Integer retryCount = diagnostics.getRetryCount();
      int retryValue;
      if (retryCount == null || (retryValue = retryCount.intValue()) < 0 || retryValue >= 101) {
         retryCount = null;
      }

      BrasaNexPreflightSnapshot preflight = diagnostics.getPreflight();
      BrasaNexPreflightSnapshot sanitizedPreflight;
      if (preflight != null) {
         // The verdict must be one of three exact lowercase strings. Any other verdict, or an
         // out-of-range status, drops the whole preflight rather than a single field.
         if (SetsKt.setOf(new String[]{"reachable", "unreachable", "unknown"}).contains(preflight.getVerdict())) {
            if (preflight.getStatus() != null) {
               int preflightStatusValue = preflight.getStatus();
               if (100 > preflightStatusValue || preflightStatusValue >= 600) {
                  preflight = null;
               }
            }
         } else {
            preflight = null;
         }
         if (preflight != null) {
            Integer preflightStatus = preflight.getStatus();
            if (preflightStatus != null) {
               int statusValue = preflightStatus.intValue();
               if (100 > statusValue || statusValue >= 600) {
                  preflightStatus = null;
               }
            } else {
               preflightStatus = null;
            }
            // Mask 5 keeps the first and third fields from preflight and replaces only the status.
            sanitizedPreflight = preflight.copy(preflight.getVerdict(), preflightStatus, preflight.getCheckedAt());
         } else {
            sanitizedPreflight = null;
         }
      } else {
         sanitizedPreflight = null;
      }

      // The output is always version 1. stage, hasFirstFrame, routeSwitchResult, danmakuSymptom
      // and playbackMode pass through unchanged.
      BrasaNexDiagnostics sanitized = new BrasaNexDiagnostics(
         1,
         diagnostics.getStage(),
         errorCode,
         httpStatus,
         diagnostics.getHasFirstFrame(),
         windowMs,
         stallCount,
         stallTotalMs,
         retryCount,
         diagnostics.getRouteSwitchResult(),
         requestId,
         sanitizedPreflight,
         diagnostics.getDanmakuSymptom(),
         diagnostics.getPlaybackMode()
      );
      // Returns null when every field ended up null, instead of returning an empty record.
      if (INSTANCE.hasAnyField(sanitized)) {
         return sanitized;
      }
      return null;
   }
}
