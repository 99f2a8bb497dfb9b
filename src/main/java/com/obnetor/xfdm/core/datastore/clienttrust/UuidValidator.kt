/*
 * Accepts a string only if a UUID parse-and-format round trip returns it unchanged, so uppercase
 * forms fail.
 */
package com.obnetor.xfdm.core.datastore.clienttrust

import java.util.UUID

fun isValidUuid(value: String): Boolean = isCanonicalUuid(value)

fun isCanonicalUuid(value: String): Boolean = try {
    UUID.fromString(value).toString() == value
} catch (e: Throwable) {
    false
}
