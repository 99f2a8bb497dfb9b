/*
 * The ways that loading a single incident's detail can fail.
 */
package com.obnetor.xfdm.feature.status

enum class IncidentDetailError {
    NotFound,
    UpstreamUnavailable,
    Network,
}
