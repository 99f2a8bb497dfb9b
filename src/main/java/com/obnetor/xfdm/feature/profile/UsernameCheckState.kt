/*
 * Stages of a username availability check: idle, in progress, or result.
 */
package com.obnetor.xfdm.feature.profile

enum class UsernameCheckState {
    Idle,
    Checking,
    Available,
    Unavailable
}
