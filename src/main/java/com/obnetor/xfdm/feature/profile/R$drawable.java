/*
 * Holds integer resource ids for two drawables as public static fields.
 */
package com.obnetor.xfdm.feature.profile;

public final class R$drawable {
    public static int img_verification_mascot = 2131231259;
    public static int xfdm_login_logo = 2131231908;

    private R$drawable() {
    }
}
