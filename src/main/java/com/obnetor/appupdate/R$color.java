/*
 * Holds color resource ids as public static int fields. The fields are not final, so they are read
 * at runtime rather than inlined as constants.
 */
package com.obnetor.appupdate;

public final class R$color {
    public static int black = 2131099712;
    public static int brand_startup_background = 2131099713;
    public static int purple_200 = 2131100500;
    public static int purple_500 = 2131100501;
    public static int purple_700 = 2131100502;
    public static int teal_200 = 2131100555;
    public static int teal_700 = 2131100556;
    public static int white = 2131100562;

    /**
     * The private constructor blocks instantiation, since the class only carries ids.
     */
    private R$color() {
    }
}
