/*
 * Resource ids for the backup and data extraction rule XML files.
 */
package com.obnetor.appupdate;

public final class R$xml {
    public static int backup_rules = 2132148228;
    public static int data_extraction_rules = 2132148231;

    private R$xml() {
    }
}
