/*
 * Holds one Android raw resource identifier; instances cannot be created.
 */
package com.obnetor.xfdm.core.ui;

public final class R$raw {
  public static int list_loading_animation = 2131886096;

  private R$raw() {
  }
}
