package com.github.sisong;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the HDiffPatch JNI binding (com.github.sisong:hdiffpatch), which no reachable
 * registry serves. It applies patches in its own small format, not HDiffPatch's (the replacement
 * server computes patches in this format, internal.delta_patch in stubs/server/api.sql):
 * <pre>
 *   "XFDP1"  u64 old size  u64 new size          (big-endian)
 *   then ops to the end:  'C' u64 offset u64 length   copy bytes of the old file
 *                         'I' u32 length, bytes       insert the given bytes
 * </pre>
 * Like hpatchz it answers 0 when the new file is written and a non-zero code otherwise.
 */
public final class HPatch {
    public static final int OK = 0;
    /** A file could not be read or written. */
    public static final int FILE_ERROR = 2;
    /** The patch is malformed or does not fit the old file. */
    public static final int PATCH_ERROR = 8;

    private static final byte[] MAGIC = "XFDP1".getBytes(StandardCharsets.US_ASCII);

    private HPatch() {
    }

    public static int patch(String oldFileName, String diffFileName, String outNewFileName, long cacheMemory) {
        try (RandomAccessFile old = new RandomAccessFile(oldFileName, "r");
             DataInputStream diff = new DataInputStream(new BufferedInputStream(new FileInputStream(diffFileName)));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(outNewFileName))) {
            byte[] magic = new byte[MAGIC.length];
            diff.readFully(magic);
            long oldSize = diff.readLong();
            long newSize = diff.readLong();
            if (!Arrays.equals(magic, MAGIC) || oldSize != old.length() || newSize < 0) return PATCH_ERROR;
            long written = 0;
            byte[] buffer = new byte[(int) Math.max(64 * 1024, Math.min(cacheMemory, 1 << 20))];
            int op;
            while ((op = diff.read()) >= 0) {
                if (op == 'C') {
                    long offset = diff.readLong();
                    long length = diff.readLong();
                    if (offset < 0 || length < 0 || offset + length > oldSize) return PATCH_ERROR;
                    old.seek(offset);
                    for (long left = length; left > 0; ) {
                        int n = (int) Math.min(buffer.length, left);
                        old.readFully(buffer, 0, n);
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                    written += length;
                } else if (op == 'I') {
                    int length = diff.readInt();
                    if (length < 0) return PATCH_ERROR;
                    for (int left = length; left > 0; ) {
                        int n = Math.min(buffer.length, left);
                        diff.readFully(buffer, 0, n);
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                    written += length;
                } else {
                    return PATCH_ERROR;
                }
                if (written > newSize) return PATCH_ERROR;
            }
            return written == newSize ? OK : PATCH_ERROR;
        } catch (EOFException e) {
            return PATCH_ERROR;
        } catch (IOException e) {
            return FILE_ERROR;
        }
    }
}
