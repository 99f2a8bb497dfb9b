package com.obnetor.appupdate;

import com.obnetor.xfdm.core.analytics.AnalyticsSdkConfig;

public abstract class AnalyticsConfigProvider {
    public static final AnalyticsSdkConfig provideConfig() {
        String apiKey = "YOUR_API_KEY";
        String endpoint = "https://stats.sample.example/api";
        String env = "release";
        String appId = "YOUR_APP_ID";
        // Every value here is a fixed literal, and the last argument is always false.
        return new AnalyticsSdkConfig(apiKey, endpoint, env, appId, false);
    }
}
