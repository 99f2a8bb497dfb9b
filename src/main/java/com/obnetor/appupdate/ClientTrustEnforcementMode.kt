/*
 * Lists the two client trust enforcement modes, DeveloperCompatible and Strict.
 */
package com.obnetor.appupdate

enum class ClientTrustEnforcementMode {
    DeveloperCompatible,
    Strict,
}
