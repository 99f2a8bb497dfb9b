/*
 * Reports ad-free entitlement diagnostics as Android warnings, logging only the event's name.
 */
package com.obnetor.xfdm.data.repository.ad

import android.util.Log

internal object AdFreeEntitlementLogger : AdFreeDiagnosticsReporter {
    override fun reportAdFreeEntitlement(event: AdFreeEntitlementDiagnostic) {
        Log.w("XfdmAdEntitlement", event.name)
    }
}
