package com.obnetor.xfdm.core.media.route;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Suspending sampler of metrics for the given routes.
 */
public interface RouteMetricsSource {
    /**
     * Returns Object, so callers must cast the sampled result.
     */
    Object sample(List routes, Continuation continuation);
}
