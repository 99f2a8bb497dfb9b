/*
 * Supplies a ClientTrustClientInfo through one no-argument get method.
 */
package com.obnetor.xfdm.core.security;

public interface SecurityProvider {
    ClientTrustClientInfo get();
}
