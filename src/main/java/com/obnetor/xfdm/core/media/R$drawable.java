/*
 * Holds the integer resource identifier for the media download icon drawable.
 */
package com.obnetor.xfdm.core.media;

public final class R$drawable {
  public static int ic_media_download = 0x7f080212;

  private R$drawable() {
  }
}
