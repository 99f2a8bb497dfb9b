/*
 * Turns a preflight check outcome into a timestamped snapshot and classifies issue statuses.
 * toIssueState returns null unless it gets a Checked preflight with a non-null result.
 * mapIssueState delegates to toIssueState, and isSettled delegates to isResolved.
 */
package com.obnetor.xfdm.feature.play;

import com.obnetor.xfdm.domain.model.play.BrasaNexIssueStatus;

import java.time.Instant;

import app.brasanex.BrasaNexPreflightSnapshot;
import app.brasanex.PlayPreflightResult;
import app.brasanex.PlayPreflightVerdictKt;

public abstract class BrasaNexMapper {
    public static final boolean isResolved(BrasaNexIssueStatus status) {
        // Only Resolved and NoAnomaly count; any other status, and null, gives false.
        return status == BrasaNexIssueStatus.Resolved || status == BrasaNexIssueStatus.NoAnomaly;
    }

    public static final BrasaNexPreflightSnapshot mapIssueState(BrasaNexPreflight preflight) {
        return toIssueState(preflight);
    }

    public static final boolean isSettled(BrasaNexIssueStatus status) {
        return isResolved(status);
    }

    public static final BrasaNexPreflightSnapshot toIssueState(BrasaNexPreflight preflight) {
        BrasaNexPreflight.Checked checked;
        // A null or non-Checked preflight fails this instanceof test, and the method then returns
        // null.
        if (preflight instanceof BrasaNexPreflight.Checked) {
            checked = (BrasaNexPreflight.Checked) preflight;
        } else {
            checked = null;
        }
        if (checked == null) {
            return null;
        }
        PlayPreflightResult result = checked.getResult();
        if (result == null) {
            return null;
        }
        // The snapshot time comes from Instant.now() when the mapping runs, so mapping the same
        // preflight twice gives different timestamps.
        return new BrasaNexPreflightSnapshot(PlayPreflightVerdictKt.toReachabilityLabel(result.getVerdict()), result.getStatusCode(), Instant.now());
    }
}
