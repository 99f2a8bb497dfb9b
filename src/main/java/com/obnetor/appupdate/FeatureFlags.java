package com.obnetor.appupdate;

public abstract class FeatureFlags {
  public static boolean isEnabled() {
      return true;
  }
}
