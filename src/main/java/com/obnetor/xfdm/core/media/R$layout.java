/*
 * Holds the integer resource identifier for the player view layout.
 */
package com.obnetor.xfdm.core.media;

public final class R$layout {
  public static int xfdm_player_view = 0x7f0d0277;

  private R$layout() {
  }
}
