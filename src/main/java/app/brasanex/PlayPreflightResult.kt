/*
 * Pairs a preflight verdict with an optional status code, which stays null unless supplied.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.PlayPreflightVerdict

data class PlayPreflightResult(
    val verdict: PlayPreflightVerdict,
    val statusCode: Int? = null
)
