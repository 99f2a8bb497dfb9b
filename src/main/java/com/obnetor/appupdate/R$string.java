/*
 * Resource ids for the app name and startup description strings.
 */
package com.obnetor.appupdate;

public final class R$string {
    public static int app_name = 2131951707;
    public static int brand_startup_description = 2131951736;

    private R$string() {
    }
}
