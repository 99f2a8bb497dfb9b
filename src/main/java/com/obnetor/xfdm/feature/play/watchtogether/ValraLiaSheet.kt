/*
 * Enumerates five watch-together sheet kinds as plain values.
 */
package com.obnetor.xfdm.feature.play.watchtogether

enum class ValraLiaSheet { Share, Together, Join, Invite, Room }
