package com.obnetor.appupdate;

import com.obnetor.xfdm.core.observability.AnalyticsConfig;
import com.obnetor.xfdm.core.observability.ProblemReporterConfig;

public abstract class ObservabilityConfigs {
  public static final AnalyticsConfig provideAnalyticsConfig() {
    // Version name and code (6.0.26, 60026900) must match those in provideSentryConfig below.
    return new AnalyticsConfig(
        "YOUR_APP_ID",
        "6.0.26",
        60026900,
        "release",
        false,
        true,
        true,
        true);
  }

  public static final ProblemReporterConfig provideSentryConfig(boolean isMainProcess) {
      // The xfdm.supabase.url setting points the app at another backend; its /api/1/envelope takes the reports too.
      String backend = System.getProperty("xfdm.supabase.url");
      String dsn = backend != null
          ? backend.trim().replaceFirst("://", "://SENTRY_PUBLIC_KEY@") + "/1"
          : "https://SENTRY_PUBLIC_KEY@sentry-ingest.example/SENTRY_PROJECT_ID";
      return new ProblemReporterConfig(
          dsn,
          "com.example.app@6.0.26",
          60026900,
          "release",
          "production",
          false,
          isMainProcess
      );
  }

  // Default-argument bridge: isMainProcess defaults to true when bit 0 of the mask is set.
  public static ProblemReporterConfig provideSentryConfig$default(boolean isMainProcess, int mask, Object marker) {
      // With mask 0 the caller's isMainProcess passes through; with mask 1 it is forced to true.
      return provideSentryConfig((mask & 1) != 0 ? true : isMainProcess);
  }
}
