package com.obnetor.appupdate

import app.update.AppUpdateCheckContext
import com.obnetor.xfdm.domain.model.update.AppUpdateCheckReason

interface AppUpdateChecker {
  /**
   * Builds the context of one update check for the given reason.
   */
  suspend fun checkForUpdate(reason: AppUpdateCheckReason): AppUpdateCheckContext
}
