package com.obnetor.appupdate;

public abstract class AppUpdateViewModelClassName {
  /**
   * Holds the same name as AppUpdateViewModelClassAlias; change both together.
   */
  public static String className = "com.obnetor.xfdm.AppUpdateViewModel";
}
