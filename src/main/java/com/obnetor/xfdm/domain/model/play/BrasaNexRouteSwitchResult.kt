/*
 * Records whether a route switch recovered, did not recover, or is unknown, each with a code.
 */
package com.obnetor.xfdm.domain.model.play

enum class BrasaNexRouteSwitchResult(val code: String) {
    Recovered("recovered"),
    NotRecovered("not_recovered"),
    Unknown("unknown"),
    ;

    companion object
}
