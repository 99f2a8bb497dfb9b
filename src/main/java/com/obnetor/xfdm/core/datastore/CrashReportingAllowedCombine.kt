/*
 * Merges two flags into a value that is true only when both are true.
 */
package com.obnetor.xfdm.core.datastore

internal fun crashReportingAllowedCombine(): suspend (consented: Boolean, analyticsEnabled: Boolean) -> Boolean =
    { consented: Boolean, analyticsEnabled: Boolean ->
    consented && analyticsEnabled
}
