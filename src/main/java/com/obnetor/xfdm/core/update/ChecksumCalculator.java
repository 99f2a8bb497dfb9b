/*
 * Contract that computes an ApkArchiveIdentity checksum for a file.
 */
package com.obnetor.xfdm.core.update;

import java.io.File;
import java.security.NoSuchAlgorithmException;

public interface ChecksumCalculator {
    ApkArchiveIdentity computeChecksum(File file) throws NoSuchAlgorithmException;
}
