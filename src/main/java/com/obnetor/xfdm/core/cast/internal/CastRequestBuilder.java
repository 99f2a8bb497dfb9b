package com.obnetor.xfdm.core.cast.internal;

import java.util.Map;

/**
 * Builds a URL string for an episode from resource entries and a nullable video width.
 */
public interface CastRequestBuilder {
    String buildUrl(String episodeId, Map<String, String> resources, Integer videoWidth);
}
