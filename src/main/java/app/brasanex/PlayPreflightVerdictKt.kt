/*
 * Maps each preflight verdict to one of three labels; the JvmName annotation fixes the name of the
 * Java class that holds this extension function.
 */
@file:JvmName("PlayPreflightVerdictKt")

package app.brasanex

import com.obnetor.xfdm.domain.model.play.PlayPreflightVerdict

fun PlayPreflightVerdict.toReachabilityLabel(): String = when (this) {
    PlayPreflightVerdict.Reachable -> "reachable"
    PlayPreflightVerdict.Unreachable,
    PlayPreflightVerdict.NoSource,
    -> "unreachable"

    // Verdicts that leave reachability undecided, such as a rate limit or a source still loading,
    // fall to unknown rather than unreachable.
    PlayPreflightVerdict.Inconclusive,
    PlayPreflightVerdict.RateLimited,
    PlayPreflightVerdict.Forbidden,
    PlayPreflightVerdict.StillLoading,
    PlayPreflightVerdict.Error,
    -> "unknown"
}
