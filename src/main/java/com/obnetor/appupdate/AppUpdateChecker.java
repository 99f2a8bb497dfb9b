package com.obnetor.appupdate;

import com.obnetor.xfdm.domain.model.update.AppUpdateCheckReason;

import kotlin.coroutines.Continuation;

public interface AppUpdateChecker {
  /**
   * A Kotlin suspend function seen from Java: it returns the result or a suspension marker.
   */
  Object checkForUpdate(AppUpdateCheckReason reason, Continuation continuation);
}
