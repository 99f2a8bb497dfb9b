/*
 * Holds an endpoint URL and a timeout that defaults to four seconds.
 */
package com.obnetor.xfdm.core.network

class EndpointSettings {
  var endpointUrl: String = ""
  var timeoutMillis: Long = 4_000
}
