/*
 * Immutable state for a report form. The defaults start it hidden, with reason Unplayable, an
 * empty description and Idle preflight. It also starts with nothing submitting, no ids, no
 * progress or known-issue card, no reroute hint and no error.
 */
package com.obnetor.xfdm.feature.play

import app.brasanex.MyBrasaNex

import app.brasanex.BrasaNexIncident

import com.obnetor.xfdm.domain.model.play.BrasaNexReason

data class BrasaNexUiState(
    val visible: Boolean = false,
    val selectedReason: BrasaNexReason = BrasaNexReason.Unplayable,
    val description: String = "",
    val preflight: BrasaNexPreflight = BrasaNexPreflight.Idle,
    val submitting: Boolean = false,
    val clientSubmissionId: String? = null,
    val followUpOf: String? = null,
    val progressCard: MyBrasaNex? = null,
    val knownIssue: BrasaNexIncident? = null,
    val rerouteSuggested: Boolean = false,
    val errorMessage: String? = null,
)
