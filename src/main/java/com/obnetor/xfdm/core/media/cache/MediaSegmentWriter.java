/*
 * Asynchronously writes one segment, identified by a long id, through a Kotlin Continuation.
 */
package com.obnetor.xfdm.core.media.cache;

import kotlin.coroutines.Continuation;

public interface MediaSegmentWriter {
  Object writeSegment(long segmentId, c3.z_2.g segment, Continuation $completion);
}
