package com.obnetor.appupdate;

public abstract class AppUpdateViewModelClassAlias {
  /**
   * Holds the same name as AppUpdateViewModelClassName; change both together.
   */
  public static String className = "com.obnetor.xfdm.AppUpdateViewModel";
}
