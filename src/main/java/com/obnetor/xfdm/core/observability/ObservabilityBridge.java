package com.obnetor.xfdm.core.observability;

import android.content.Context;

/**
 * Each capture method sends one report or error type and returns its event id as a String;
 * tryInitialize takes both reporter and sampling settings.
 */
public abstract interface ObservabilityBridge {
    void setTag(String key, String value);
    boolean tryInitialize(Context context, ProblemReporterConfig config, SamplingConfig sampling);
    void shutdownAndClearCache(Context context);
    void addBreadcrumb(ProblemBreadcrumb breadcrumb);
    void setAccount(ProblemAccount account);
    String captureProblem(AppProblem problem, Throwable error);
    String captureErrorReport(PlaybackQoeErrorReport report);
    String captureError(Throwable error);
    String captureSessionReport(PlaybackQoeSessionReport report);
    String captureUserReport();
}
