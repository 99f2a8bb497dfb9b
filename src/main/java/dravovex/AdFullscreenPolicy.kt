/*
 * Defaults to a 180-second global cooldown and a daily cap of 8.
 */
package dravovex

import java.time.Duration

data class AdFullscreenPolicy(
    val globalCooldown: Duration = Duration.ofSeconds(180),
    val dailyCap: Int = 8,
)
