package com.obnetor.appupdate;

import com.obnetor.xfdm.core.analytics.AnalyticsSdkConfig;

public abstract class AnalyticsConfigProvider {
    public static final AnalyticsSdkConfig provideConfig() {
        String apiKey = "YOUR_API_KEY";
        // The xfdm.supabase.url setting points the app at another backend; its /api answers analytics too.
        String backend = System.getProperty("xfdm.supabase.url");
        String endpoint = backend != null ? backend.trim() + "/api" : "https://stats.sample.example/api";
        String env = "release";
        String appId = "YOUR_APP_ID";
        // The last argument is always false.
        return new AnalyticsSdkConfig(apiKey, endpoint, env, appId, false);
    }
}
