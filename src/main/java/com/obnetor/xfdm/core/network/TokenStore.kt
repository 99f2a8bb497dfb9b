/*
 * Holds the project URL, the API key and a session refresher, which must be assigned before it is
 * read.
 */
package com.obnetor.xfdm.core.network

class TokenStore {
  var supabaseUrl: String = ""
  var apiKey: String = ""
  lateinit var sessionRefresher: suspend (previousToken: String, forceRefresh: Boolean) -> String
}
