/*
 * Holds integer resource identifiers for media download strings: a name and description for each
 * of two notification channels, and a title and summary pair for each of the queued, general,
 * interrupted, completed and failed download notifications.
 */
package com.obnetor.xfdm.core.media;

public final class R$string {
  public static int media_download_channel_description = 0x7f1301ac;

  public static int media_download_channel_name = 0x7f1301ad;

  public static int media_download_completed_summary = 0x7f1301ae;

  public static int media_download_completed_title = 0x7f1301af;

  public static int media_download_failed_summary = 0x7f1301b0;

  public static int media_download_failed_title = 0x7f1301b1;

  public static int media_download_notification_interrupted_summary = 0x7f1301b2;

  public static int media_download_notification_interrupted_title = 0x7f1301b3;

  public static int media_download_notification_summary = 0x7f1301b4;

  public static int media_download_notification_title = 0x7f1301b5;

  public static int media_download_queued_summary = 0x7f1301b6;

  public static int media_download_queued_title = 0x7f1301b7;

  public static int media_download_status_channel_description = 0x7f1301b8;

  public static int media_download_status_channel_name = 0x7f1301b9;

  /**
   * The private constructor leaves the static fields as the only way to use this class.
   */
  private R$string() {
  }
}
