/*
 * Decides a content length for a cache key from its original length and the bytes emitted so far.
 */
package com.obnetor.xfdm.core.media.cache;

public interface ContentLengthResolver {
  long resolveLength(String cacheKey, long originalLength, long emittedBytes);
}
