/*
 * Immutable value holding one result of a download space check: an allowed flag, two byte counts
 * and a flag for being blocked by the reserve. Each field is public final and also has a getter.
 * equals, hashCode and toString all cover the four fields in declaration order.
 */
package com.obnetor.xfdm.core.media.download;

public final class MediaDownloadSpaceDecision {
    public final boolean allowed;
    public final long requiredAdditionalBytes;
    public final long reservedBytes;
    public final boolean blockedByReserve;

    public MediaDownloadSpaceDecision(boolean allowed, long requiredAdditionalBytes, long reservedBytes, boolean blockedByReserve) {
        super();
        this.allowed = allowed;
        this.requiredAdditionalBytes = requiredAdditionalBytes;
        this.reservedBytes = reservedBytes;
        this.blockedByReserve = blockedByReserve;
    }

    public final boolean getAllowed() {
        return this.allowed;
    }

    public final boolean getBlockedByReserve() {
        return this.blockedByReserve;
    }

    public final long getRequiredAdditionalBytes() {
        return this.requiredAdditionalBytes;
    }

    public final long getReservedBytes() {
        return this.reservedBytes;
    }

    /**
     * Two decisions are equal only when all four fields match, with the byte counts compared as
     * exact longs.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MediaDownloadSpaceDecision)) {
            return false;
        }
        MediaDownloadSpaceDecision decision = (MediaDownloadSpaceDecision) other;
        if (allowed != decision.allowed) {
            return false;
        }
        if (requiredAdditionalBytes != decision.requiredAdditionalBytes) {
            return false;
        }
        if (reservedBytes != decision.reservedBytes) {
            return false;
        }
        return blockedByReserve == decision.blockedByReserve;
    }

    /**
     * Combines the four field hashes with multiplier 31 in declaration order, so decisions that
     * are equal under equals always hash alike.
     */
    @Override
    public int hashCode() {
        return ((Boolean.hashCode(allowed) * 31 + Long.hashCode(requiredAdditionalBytes)) * 31 + Long.hashCode(reservedBytes)) * 31 + Boolean.hashCode(blockedByReserve);
    }

    @Override
    public String toString() {
        return "MediaDownloadSpaceDecision(allowed=" + allowed + ", requiredAdditionalBytes=" + requiredAdditionalBytes + ", reservedBytes=" + reservedBytes
                + ", blockedByReserve=" + blockedByReserve + ")";
    }
}
