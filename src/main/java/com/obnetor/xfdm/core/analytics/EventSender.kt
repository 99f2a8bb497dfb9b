package com.obnetor.xfdm.core.analytics

interface EventSender {
   /**
    * Returns true once the server accepted the JSON body (a 2xx answer).
    */
   suspend fun sendEvent(url: String, headers: Map<String, String>, body: String): Boolean
}
