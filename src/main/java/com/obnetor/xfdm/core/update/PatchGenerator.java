/*
 * Contract that produces an InstallResult from three file arguments.
 */
package com.obnetor.xfdm.core.update;

import java.io.File;

public interface PatchGenerator {
    InstallResult generatePatch(File file, File file2, File file3);
}
