/*
 * Exception whose message names only the original type, cut to 160 characters.
 */
package com.obnetor.xfdm.core.observability

internal class SanitizedProblemException(originalType: String) :
    RuntimeException("Reported ${originalType.take(160)}")
