package com.obnetor.appupdate;

import android.app.Activity;

import kotlinx.coroutines.flow.l1_2;

/**
 * launchUpdateFlow and resumeUpdateFlow need a live Activity; the others take none.
 */
public interface AppUpdateController {
  l1_2 getState();
  void setListener(j3.a_2 listener);
  void launchUpdateFlow(Activity activity);
  void resumeUpdateFlow(Activity activity);
  void prepareDownload();
  void completeUpdate();
  void cancel();
}
