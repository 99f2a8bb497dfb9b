package com.obnetor.xfdm.domain.repository;

import app.update.AppUpdateCheckContext;

import kotlin.coroutines.Continuation;

public interface ProfileUpdateRepository {
  Object updateDisplayName(String displayName, Continuation continuation);

  /**
   * This suspends; its only input is an AppUpdateCheckContext.
   */
  Object saveProfile(AppUpdateCheckContext context, Continuation continuation);
}
