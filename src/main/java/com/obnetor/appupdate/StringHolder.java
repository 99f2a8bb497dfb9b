package com.obnetor.appupdate;

public final class StringHolder {
  /**
   * Final and set once; the constructor stores null unchanged.
   */
  public final String value;

  public StringHolder(String value) {
      this.value = value;
  }

  public final String getValue() {
      return value;
  }
}
