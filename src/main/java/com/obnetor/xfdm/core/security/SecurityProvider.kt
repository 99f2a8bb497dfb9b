/*
 * Single-method interface, so a lambda can supply ClientTrustClientInfo for get.
 */
package com.obnetor.xfdm.core.security

fun interface SecurityProvider {
    fun get(): ClientTrustClientInfo
}
