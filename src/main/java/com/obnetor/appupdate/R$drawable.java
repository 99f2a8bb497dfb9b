/*
 * Resource ids for the app's drawables, kept as plain static ints; the private constructor stops
 * instantiation.
 */
package com.obnetor.appupdate;

public final class R$drawable {
    public static int brand_startup_material = 2131231051;
    public static int ic_launcher_art = 2131231161;
    public static int ic_launcher_background = 2131231162;
    public static int ic_notification = 2131231255;
    public static int img_whats_new_mascot = 2131231260;

    private R$drawable() {
    }
}
