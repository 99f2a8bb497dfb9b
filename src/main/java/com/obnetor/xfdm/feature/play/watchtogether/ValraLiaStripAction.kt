/*
 * Two enum constants, Claim and Leave, naming the strip's actions.
 */
package com.obnetor.xfdm.feature.play.watchtogether

enum class ValraLiaStripAction {
    Claim,
    Leave,
}
