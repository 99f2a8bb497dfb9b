/*
 * Gathers named integer identifiers, one per animation entry, into a single namespace of public
 * static int fields, each with its own hexadecimal value. The class holds no behaviour and cannot
 * be instantiated, so it only supplies these values by name.
 */
package com.bytedance.gromore;

public final class R$anim {
    /**
     * These fields are not final, so Java does not treat them as compile-time constants. A reader
     * gets the value the field holds at the moment it is read, not a copy fixed into its own class
     * when compiled, and any code may reassign it.
     */
    public static int abc_fade_in = 0x7f010000;
    public static int abc_fade_out = 0x7f010001;
    public static int abc_grow_fade_in_from_bottom = 0x7f010002;
    public static int abc_popup_enter = 0x7f010003;
    public static int abc_popup_exit = 0x7f010004;
    public static int abc_shrink_fade_out_from_bottom = 0x7f010005;
    public static int abc_slide_in_bottom = 0x7f010006;
    public static int abc_slide_in_top = 0x7f010007;
    public static int abc_slide_out_bottom = 0x7f010008;
    public static int abc_slide_out_top = 0x7f010009;
    public static int abc_tooltip_enter = 0x7f01000a;
    public static int abc_tooltip_exit = 0x7f01000b;
    /**
     * Values rise in declaration order but skip ranges, as here from 0x7f01000b to 0x7f01001a.
     * When adding a field, keep each value unique, since two names sharing one value could no
     * longer be told apart.
     */
    public static int bullet_bottom_dialog_enter = 0x7f01001a;
    public static int bullet_bottom_dialog_exit = 0x7f01001b;
    public static int cj_pay_activity_add_in_animation = 0x7f01001c;
    public static int cj_pay_activity_fade_in_animation = 0x7f01001d;
    public static int cj_pay_activity_fade_out_animation = 0x7f01001e;
    public static int cj_pay_activity_remove_out_animation = 0x7f01001f;
    public static int cj_pay_expo_easeout_interpolator = 0x7f010020;
    public static int cj_pay_fragment_down_out_animation = 0x7f010021;
    public static int cj_pay_fragment_up_in_animation = 0x7f010022;
    public static int cj_pay_quadratic_easein_interpolator = 0x7f010023;
    public static int cj_pay_slide_in_from_bottom_with_bezier = 0x7f010024;
    public static int cj_pay_slide_out_to_bottom_with_bezier = 0x7f010025;
    public static int cj_pay_slide_right_in = 0x7f010026;
    public static int ec_alpha_in = 0x7f01002b;
    public static int ec_alpha_out = 0x7f01002c;
    public static int ec_base_enter = 0x7f01002d;
    public static int ec_base_exit = 0x7f01002e;
    public static int ec_bottom_in = 0x7f01002f;
    public static int ec_bottom_out = 0x7f010030;
    public static int ec_commerce_activity_in = 0x7f010031;
    public static int ec_commerce_activity_out = 0x7f010032;
    public static int ec_commerce_pre_out = 0x7f010033;
    public static int ec_pop_bottom_in = 0x7f010034;
    public static int ec_pop_bottom_out = 0x7f010035;
    public static int ec_pop_slide_in = 0x7f010036;
    public static int ec_pop_slide_out = 0x7f010037;
    public static int ec_slide_in = 0x7f010038;
    public static int ec_slide_out = 0x7f010039;
    public static int ec_zoom_in = 0x7f01003a;
    public static int ec_zoom_out = 0x7f01003b;
    public static int shopping_popup_fade_in = 0x7f01004f;
    public static int shopping_popup_fade_out = 0x7f010050;

    /**
     * Together with the final class, this private constructor blocks instantiation and
     * subclassing, so the static fields are the only way in.
     */
    private R$anim() {
    }
}
