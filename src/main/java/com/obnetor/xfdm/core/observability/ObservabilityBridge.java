package com.obnetor.xfdm.core.observability;

import android.content.Context;

/**
 * Each format method maps one report or error type to a String; tryInitialize takes both reporter
 * and sampling settings.
 */
public abstract interface ObservabilityBridge {
    void setTag(String key, String value);
    boolean tryInitialize(Context context, ProblemReporterConfig config, SamplingConfig sampling);
    void start(Context context);
    void setDnsConfig(ProblemBreadcrumb dnsConfig);
    void setSettingsStore(ProblemAccount settingsStore);
    String formatSessionError(AppProblem problem, Throwable error);
    String formatEvent(PlaybackQoeErrorReport event);
    String formatError(Throwable error);
    String formatMessage(PlaybackQoeSessionReport message);
    String formatUserReport();
}
