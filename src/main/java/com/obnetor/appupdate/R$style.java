/*
 * Holds the resource id of the single app theme style.
 */
package com.obnetor.appupdate;

public final class R$style {
    public static int Theme_Xfdm = 2132017868;

    private R$style() {
    }
}
