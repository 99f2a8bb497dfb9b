/*
 * A null or blank candidate matches any package; otherwise it must match exactly.
 */
package com.obnetor.appupdate

internal fun matchesPackageName(candidate: String?, packageName: String): Boolean =
    candidate.isNullOrBlank() || candidate == packageName
