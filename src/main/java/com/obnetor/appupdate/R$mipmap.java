/*
 * Resource ids for the launcher icons stored as mipmap resources.
 */
package com.obnetor.appupdate;

public final class R$mipmap {
    public static int ic_launcher = 2131755030;
    public static int ic_launcher_round = 2131755031;

    private R$mipmap() {
    }
}
