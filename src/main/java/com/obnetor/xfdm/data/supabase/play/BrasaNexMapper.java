/*
 * Turns playback diagnostics into a flat JSON feedback object. toFeedbackMap first runs the input
 * through LogSanitizer, then copies each present field into a JsonObjectBuilder under a snake_case
 * key. Null fields are skipped, so absent data leaves no key at all. Enum-like values are written
 * by their code, numbers as ints, and the preflight snapshot becomes a nested object. The mapper
 * keeps no fields besides Instance.
 */
package com.obnetor.xfdm.data.supabase.play;

import com.obnetor.xfdm.domain.model.play.BrasaNexDanmakuSymptom;
import com.obnetor.xfdm.domain.model.play.BrasaNexPlaybackMode;
import com.obnetor.xfdm.domain.model.play.BrasaNexRouteSwitchResult;
import com.obnetor.xfdm.domain.model.play.BrasaNexStage;

import app.brasanex.BrasaNexDiagnostics;
import app.brasanex.BrasaNexPreflightSnapshot;
import app.brasanex.LogSanitizer;

import java.time.Instant;

import kotlinx.serialization.json.JsonElementBuildersKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class BrasaNexMapper {
    /**
     * Single shared instance; the class holds no other state.
     */
    public static final BrasaNexMapper Instance = new BrasaNexMapper();

    // Returns null when the sanitizer yields no diagnostics.
    public final JsonObject toFeedbackMap(BrasaNexDiagnostics source) {
        // Every later read goes through the sanitized value, never through source, so the output
        // reflects only what the sanitizer returns.
        BrasaNexDiagnostics value = LogSanitizer.INSTANCE.sanitize(source);
        if (value == null) {
            return null;
        }
        // Example: a sanitized value with only stage and httpStatus 404 set yields schema_version,
        // stage (as its code) and http_status 404, with no other keys.
        JsonObjectBuilder builder = new JsonObjectBuilder();
        // schema_version is the only top-level key written without a null check, so every non-null
        // result carries it.
        JsonElementBuildersKt.put(builder, "schema_version", value.getSchemaVersion());
        BrasaNexStage stage = value.getStage();
        if (stage != null) {
            JsonElementBuildersKt.put(builder, "stage", stage.getCode());
        }
        String errorCode = value.getErrorCode();
        if (errorCode != null) {
            JsonElementBuildersKt.put(builder, "error_code", errorCode);
        }
        Number httpStatus = value.getHttpStatus();
        if (httpStatus != null) {
            // intValue narrows the Number: a fractional value loses its fraction and a long beyond
            // the int range wraps. The same holds for the other numeric keys below.
            JsonElementBuildersKt.put(builder, "http_status", httpStatus.intValue());
        }
        Boolean hasFirstFrame = value.getHasFirstFrame();
        if (hasFirstFrame != null) {
            JsonElementBuildersKt.put(builder, "has_first_frame", hasFirstFrame);
        }
        Number windowMs = value.getWindowMs();
        if (windowMs != null) {
            JsonElementBuildersKt.put(builder, "window_ms", windowMs.intValue());
        }
        Number stallCount = value.getStallCount();
        if (stallCount != null) {
            JsonElementBuildersKt.put(builder, "stall_count", stallCount.intValue());
        }
        Number stallTotalMs = value.getStallTotalMs();
        if (stallTotalMs != null) {
            JsonElementBuildersKt.put(builder, "stall_total_ms", stallTotalMs.intValue());
        }
        Number retryCount = value.getRetryCount();
        if (retryCount != null) {
            JsonElementBuildersKt.put(builder, "retry_count", retryCount.intValue());
        }
        BrasaNexRouteSwitchResult routeSwitchResult = value.getRouteSwitchResult();
        if (routeSwitchResult != null) {
            JsonElementBuildersKt.put(builder, "route_switch_result", routeSwitchResult.getCode());
        }
        String requestId = value.getRequestId();
        if (requestId != null) {
            JsonElementBuildersKt.put(builder, "request_id", requestId);
        }
        BrasaNexPreflightSnapshot preflight = value.getPreflight();
        if (preflight != null) {
            JsonObjectBuilder preflightBuilder = new JsonObjectBuilder();
            // Inside the nested object only verdict is written unconditionally; status and
            // checked_at follow the same skip-if-null rule.
            JsonElementBuildersKt.put(preflightBuilder, "verdict", preflight.getVerdict());
            Number status = preflight.getStatus();
            if (status != null) {
                JsonElementBuildersKt.put(preflightBuilder, "status", status.intValue());
            }
            Instant checkedAt = preflight.getCheckedAt();
            if (checkedAt != null) {
                // Instant.toString gives the ISO-8601 UTC form.
                JsonElementBuildersKt.put(preflightBuilder, "checked_at", checkedAt.toString());
            }
            // Uses the member put that takes a JsonElement, since the nested object is already
            // built rather than a primitive.
            builder.put("preflight", preflightBuilder.build());
        }
        BrasaNexDanmakuSymptom danmakuSymptom = value.getDanmakuSymptom();
        if (danmakuSymptom != null) {
            JsonElementBuildersKt.put(builder, "danmaku_symptom", danmakuSymptom.getCode());
        }
        BrasaNexPlaybackMode playbackMode = value.getPlaybackMode();
        if (playbackMode != null) {
            JsonElementBuildersKt.put(builder, "playback_mode", playbackMode.getCode());
        }
        return builder.build();
    }
}
