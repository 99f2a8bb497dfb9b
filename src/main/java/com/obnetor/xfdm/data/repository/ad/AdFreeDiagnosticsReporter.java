/*
 * Callback that receives one ad-free entitlement diagnostic per call.
 */
package com.obnetor.xfdm.data.repository.ad;

public interface AdFreeDiagnosticsReporter {
    void reportAdFreeEntitlement(AdFreeEntitlementDiagnostic diagnostic);
}
