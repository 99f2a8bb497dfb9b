/*
 * Returns the content size, as a long, recorded for a given cache key.
 */
package com.obnetor.xfdm.core.media.cache;

public interface ContentSizeReader {
  long getSize(String cacheKey);
}
