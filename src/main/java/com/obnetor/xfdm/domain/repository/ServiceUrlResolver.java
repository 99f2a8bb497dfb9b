/*
 * Synchronously maps service, path and query strings to an AdFreePermitDecision.
 */
package com.obnetor.xfdm.domain.repository;

import adfree.AdFreePermitDecision;

public interface ServiceUrlResolver {
  AdFreePermitDecision resolveUrl(String service, String path, String query);
}
