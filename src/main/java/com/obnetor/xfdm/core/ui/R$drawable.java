/*
 * Maps each icon and image name to its Android drawable resource identifier, for use in resource
 * lookups. The names run in alphabetical order and their values rise by one along that order, from
 * ic_mc_ad_circle to ic_mc_wifi_off. img_experimental_mascot sits apart at a higher value. The
 * private constructor keeps the class from being instantiated, so it is read only through its
 * static fields.
 */
package com.obnetor.xfdm.core.ui;

public final class R$drawable {
  /**
   * The values are plain static ints rather than final constants, so each use reads the field at
   * runtime instead of inlining the number. For the same reason they cannot serve as case labels
   * in a switch statement.
   */
  public static int ic_mc_ad_circle = 2131231166;

  public static int ic_mc_ad_circle_fill = 2131231167;

  public static int ic_mc_airplay = 2131231168;

  public static int ic_mc_announcement = 2131231169;

  /**
   * Back and forward arrows take adjacent values, 2131231170 and 2131231171, because arrow_back
   * sorts just before arrow_forward.
   */
  public static int ic_mc_arrow_back = 2131231170;

  public static int ic_mc_arrow_forward = 2131231171;

  public static int ic_mc_bank_card = 2131231172;

  public static int ic_mc_book = 2131231173;

  public static int ic_mc_brightness = 2131231174;

  public static int ic_mc_calendar_month = 2131231175;

  public static int ic_mc_camera = 2131231176;

  public static int ic_mc_cellphone = 2131231177;

  public static int ic_mc_certificate = 2131231178;

  public static int ic_mc_chat = 2131231179;

  public static int ic_mc_check = 2131231180;

  public static int ic_mc_check_circle = 2131231181;

  public static int ic_mc_chevron_down = 2131231182;

  public static int ic_mc_chevron_left = 2131231183;

  public static int ic_mc_chevron_right = 2131231184;

  public static int ic_mc_chevron_up = 2131231185;

  public static int ic_mc_close = 2131231186;

  public static int ic_mc_close_circle = 2131231187;

  /**
   * Because off sorts before on, danmaku_off takes 2131231188 and danmaku_on takes the next value,
   * 2131231189.
   */
  public static int ic_mc_danmaku_off = 2131231188;

  public static int ic_mc_danmaku_on = 2131231189;

  public static int ic_mc_delete = 2131231190;

  public static int ic_mc_diamond = 2131231191;

  public static int ic_mc_document = 2131231192;

  public static int ic_mc_download = 2131231193;

  public static int ic_mc_earth = 2131231194;

  public static int ic_mc_exit = 2131231195;

  public static int ic_mc_explore = 2131231196;

  public static int ic_mc_eye = 2131231197;

  public static int ic_mc_eye_close = 2131231198;

  public static int ic_mc_fast_forward = 2131231199;

  public static int ic_mc_fast_rewind = 2131231200;

  public static int ic_mc_filter = 2131231201;

  public static int ic_mc_flag = 2131231202;

  public static int ic_mc_flash = 2131231203;

  public static int ic_mc_forbid = 2131231204;

  public static int ic_mc_fullscreen = 2131231205;

  public static int ic_mc_fullscreen_exit = 2131231206;

  public static int ic_mc_hands_clapping = 2131231207;

  /**
   * Filled heart and heart_outline are separate identifiers one apart, so a two-state toggle
   * chooses between two ids rather than changing one drawable.
   */
  public static int ic_mc_heart = 2131231208;

  public static int ic_mc_heart_outline = 2131231209;

  public static int ic_mc_home = 2131231210;

  public static int ic_mc_info = 2131231211;

  public static int ic_mc_list_check = 2131231212;

  public static int ic_mc_loading = 2131231213;

  public static int ic_mc_lock = 2131231214;

  public static int ic_mc_lock_open = 2131231215;

  public static int ic_mc_mail = 2131231216;

  public static int ic_mc_moon = 2131231217;

  public static int ic_mc_more_horiz = 2131231218;

  public static int ic_mc_movie = 2131231219;

  public static int ic_mc_notification = 2131231220;

  public static int ic_mc_notification_off = 2131231221;

  public static int ic_mc_pause = 2131231222;

  public static int ic_mc_person = 2131231223;

  public static int ic_mc_play = 2131231224;

  public static int ic_mc_play_circle = 2131231225;

  public static int ic_mc_question = 2131231226;

  public static int ic_mc_refresh = 2131231227;

  public static int ic_mc_schedule = 2131231228;

  public static int ic_mc_search = 2131231229;

  public static int ic_mc_send = 2131231230;

  public static int ic_mc_settings = 2131231231;

  public static int ic_mc_share = 2131231232;

  public static int ic_mc_share_forward = 2131231233;

  public static int ic_mc_shield = 2131231234;

  public static int ic_mc_shopping_cart = 2131231235;

  public static int ic_mc_skip_forward = 2131231236;

  public static int ic_mc_speed = 2131231237;

  public static int ic_mc_star = 2131231238;

  public static int ic_mc_star_outline = 2131231239;

  public static int ic_mc_sun = 2131231240;

  public static int ic_mc_time = 2131231241;

  public static int ic_mc_transfer = 2131231242;

  public static int ic_mc_trending_up = 2131231243;

  public static int ic_mc_trophy = 2131231244;

  public static int ic_mc_video_ai = 2131231245;

  public static int ic_mc_vip = 2131231246;

  public static int ic_mc_volume = 2131231247;

  public static int ic_mc_warning = 2131231248;

  /**
   * This entry closes the ascending run at 2131231249; counting from 2131231166 gives 2131231249 −
   * 2131231166 + 1 = 84 icon entries.
   */
  public static int ic_mc_wifi_off = 2131231249;

  /**
   * This value is 9 above ic_mc_wifi_off (2131231258 − 2131231249), and no field here uses the
   * values in between.
   */
  public static int img_experimental_mascot = 2131231258;

  private R$drawable() {
  }
}
