/*
 * Models a permit that either grants or denies ad-free access for an account. Both variants carry
 * the same account, installation binding, version, timing, jti and key fields. Only a grant has a
 * kind, and only a denial has a reason.
 */
package adfree

sealed interface AdFreePermit {
  /**
   * These four are declared on the interface, so callers can read them from either variant without
   * matching on the subtype.
   */
  val accountId: String
  val jti: String
  val accountVersion: Long
  val issuedAtEpochSeconds: Long

  data class Granted(
    override val accountId: String,
    val installationBinding: String,
    override val accountVersion: Long,
    override val issuedAtEpochSeconds: Long,
    val refreshAfterEpochSeconds: Long,
    override val jti: String,
    val keyId: String,
    val kind: Kind,
  ) : AdFreePermit {
    /**
     * A grant is either a subscription with its own valid-until time or permanent with none.
     */
    sealed interface Kind {
      data class Subscription(
        val validUntilEpochSeconds: Long,
      ) : Kind

      data object Permanent : Kind
    }
  }

  data class Denied(
    override val accountId: String,
    val installationBinding: String,
    override val accountVersion: Long,
    override val issuedAtEpochSeconds: Long,
    val refreshAfterEpochSeconds: Long,
    override val jti: String,
    val keyId: String,
    val reason: String,
  ) : AdFreePermit
}
