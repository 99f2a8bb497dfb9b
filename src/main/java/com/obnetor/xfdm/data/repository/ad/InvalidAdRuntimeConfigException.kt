/*
 * Thrown when remote ad config fails a validation check; it is an IllegalArgumentException.
 */
package com.obnetor.xfdm.data.repository.ad

internal class InvalidAdRuntimeConfigException(message: String) : IllegalArgumentException(message)
