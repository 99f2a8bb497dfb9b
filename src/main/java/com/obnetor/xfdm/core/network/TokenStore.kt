package com.obnetor.xfdm.core.network

class TokenStore {
  var accessToken: String = ""
  var refreshToken: String = ""
  /**
   * Reading this before it is assigned throws UninitializedPropertyAccessException.
   */
  lateinit var token: (accessToken: String, refreshToken: String, forceRefresh: Boolean) -> String
}
