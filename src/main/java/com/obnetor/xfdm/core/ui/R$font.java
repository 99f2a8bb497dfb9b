/*
 * Holds one Android font resource identifier; the private constructor blocks instances.
 */
package com.obnetor.xfdm.core.ui;

public final class R$font {
  public static int xfdm_sans_sc_regular = 2131296257;

  private R$font() {
  }
}
