/*
 * Declares Kotlin suspend functions, seen from Java as Continuation-taking methods returning
 * Object, that load, save and clear stored client trust and session data.
 */
package com.obnetor.xfdm.core.datastore.clienttrust;

import kotlin.coroutines.Continuation;

public interface ClientTrustStore {
  Object clearSession(Continuation $completion);

  Object loadClientTrust(Continuation $completion);

  Object loadSession(Continuation $completion);

  Object saveClientTrust(StoredClientTrustSession session, Continuation $completion);
}
