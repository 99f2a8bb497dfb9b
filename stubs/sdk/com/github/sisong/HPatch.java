package com.github.sisong;

/**
 * Stand-in for the HDiffPatch JNI binding (com.github.sisong:hdiffpatch), which no reachable
 * registry serves. It applies no patch: every call answers with a non-zero error code and writes
 * nothing, so the app takes its own fallback from a failed delta update to the full package.
 */
public final class HPatch {
    /** Error code of this stand-in: the patch could not be applied. */
    public static final int STAND_IN_UNSUPPORTED = 1;

    private HPatch() {
    }

    public static int patch(String oldFileName, String diffFileName, String outNewFileName, long cacheMemory) {
        return STAND_IN_UNSUPPORTED;
    }
}
