package com.obnetor.xfdm.data.supabase.play;

import com.obnetor.xfdm.domain.model.play.BrasaNexDanmakuSymptom;
import com.obnetor.xfdm.domain.model.play.BrasaNexPlaybackMode;
import com.obnetor.xfdm.domain.model.play.BrasaNexRouteSwitchResult;
import com.obnetor.xfdm.domain.model.play.BrasaNexStage;

import app.brasanex.BrasaNexDiagnostics;
import app.brasanex.BrasaNexPreflightSnapshot;
import app.brasanex.LogSanitizer;

import java.time.Instant;

import ta.e0_2;
import ta.f0_2;

/**
 * Builds a keyed map of feedback diagnostics. Only non-null fields become keys, so an absent value
 * is left out rather than sent as null.
 */
public final class BrasaNexMapper {
    public static final BrasaNexMapper Instance = new BrasaNexMapper();

    // Returns null when the sanitizer yields no diagnostics.
    public final e0_2 toFeedbackMap(BrasaNexDiagnostics source) {
        // Sanitizing comes first, and every field below is read from the sanitized copy, never
        // from source.
        BrasaNexDiagnostics value = LogSanitizer.INSTANCE.sanitize(source);
        if (value == null) {
            return null;
        }
        f0_2 builder = new f0_2();
        // schema_version is the only top-level key that is always written.
        ta.j.c(builder, "schema_version", value.getSchemaVersion());
        BrasaNexStage stage = value.getStage();
        if (stage != null) {
            // Enum-typed fields are sent as their getCode() string, not their constant name.
            ta.j.d(builder, "stage", stage.getCode());
        }
        String errorCode = value.getErrorCode();
        if (errorCode != null) {
            ta.j.d(builder, "error_code", errorCode);
        }
        Number httpStatus = value.getHttpStatus();
        if (httpStatus != null) {
            // intValue() narrows the Number, so a fractional value is truncated and a long outside
            // int range wraps.
            ta.j.c(builder, "http_status", httpStatus.intValue());
        }
        Boolean hasFirstFrame = value.getHasFirstFrame();
        if (hasFirstFrame != null) {
            ta.j.b(builder, "has_first_frame", hasFirstFrame);
        }
        Number windowMs = value.getWindowMs();
        if (windowMs != null) {
            ta.j.c(builder, "window_ms", windowMs.intValue());
        }
        Number stallCount = value.getStallCount();
        if (stallCount != null) {
            ta.j.c(builder, "stall_count", stallCount.intValue());
        }
        Number stallTotalMs = value.getStallTotalMs();
        if (stallTotalMs != null) {
            ta.j.c(builder, "stall_total_ms", stallTotalMs.intValue());
        }
        Number retryCount = value.getRetryCount();
        if (retryCount != null) {
            ta.j.c(builder, "retry_count", retryCount.intValue());
        }
        BrasaNexRouteSwitchResult routeSwitchResult = value.getRouteSwitchResult();
        if (routeSwitchResult != null) {
            ta.j.d(builder, "route_switch_result", routeSwitchResult.getCode());
        }
        String requestId = value.getRequestId();
        if (requestId != null) {
            ta.j.d(builder, "request_id", requestId);
        }
        BrasaNexPreflightSnapshot preflight = value.getPreflight();
        if (preflight != null) {
            // Preflight goes in as its own nested map under "preflight", built the same way as the
            // outer map.
            f0_2 preflightBuilder = new f0_2();
            ta.j.d(preflightBuilder, "verdict", preflight.getVerdict());
            Number status = preflight.getStatus();
            if (status != null) {
                ta.j.c(preflightBuilder, "status", status.intValue());
            }
            Instant checkedAt = preflight.getCheckedAt();
            if (checkedAt != null) {
                // Instant.toString() gives ISO-8601 text in UTC.
                ta.j.d(preflightBuilder, "checked_at", checkedAt.toString());
            }
            builder.b("preflight", preflightBuilder.a());
        }
        BrasaNexDanmakuSymptom danmakuSymptom = value.getDanmakuSymptom();
        if (danmakuSymptom != null) {
            ta.j.d(builder, "danmaku_symptom", danmakuSymptom.getCode());
        }
        BrasaNexPlaybackMode playbackMode = value.getPlaybackMode();
        if (playbackMode != null) {
            ta.j.d(builder, "playback_mode", playbackMode.getCode());
        }
        return builder.a();
    }
}
