/*
 * Per-key cache metadata access: delete an entry or read its content size.
 */
package com.obnetor.xfdm.core.media.cache;

public interface MediaCacheMetadata {
  void deleteEntry(String cacheKey);

  long getContentSize(String cacheKey);
}
