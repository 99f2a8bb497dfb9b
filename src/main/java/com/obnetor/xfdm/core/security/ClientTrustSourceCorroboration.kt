/*
 * Two kinds of source corroboration: identity and content.
 */
package com.obnetor.xfdm.core.security

enum class ClientTrustSourceCorroboration {
    Identity,
    Content,
}
