/*
 * Pairs each feedback route mode with its lowercase string code.
 */
package com.obnetor.xfdm.domain.model.feedback

enum class FeedbackRouteMode(val code: String) {
    Off("off"),
    Check("check"),
    Confirmed("confirmed")
}
