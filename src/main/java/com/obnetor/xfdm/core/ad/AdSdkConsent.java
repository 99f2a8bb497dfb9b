/*
 * Immutable value that pairs privacy-policy acceptance with permission for personalized ads, with
 * value equality over both flags.
 */
package com.obnetor.xfdm.core.ad;

public final class AdSdkConsent {
   public final boolean privacyPolicyAccepted;
   public final boolean personalizedAdvertising;

   public AdSdkConsent(boolean privacyPolicyAccepted, boolean personalizedAdvertising) {
      super();
      this.privacyPolicyAccepted = privacyPolicyAccepted;
      this.personalizedAdvertising = personalizedAdvertising;
   }

   public final boolean isPrivacyPolicyAccepted() {
      return this.privacyPolicyAccepted;
   }

   public final boolean isPersonalizedAdvertising() {
      return this.personalizedAdvertising;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof AdSdkConsent)) {
         return false;
      } else {
         // The instanceof check above also returns false for null, so the cast here cannot fail;
         // two consents are equal only when both flags match.
         AdSdkConsent consent = (AdSdkConsent)other;
         if (this.privacyPolicyAccepted != consent.privacyPolicyAccepted) {
            return false;
         } else {
            return this.personalizedAdvertising == consent.personalizedAdvertising;
         }
      }
   }

   public int hashCode() {
      int result = Boolean.hashCode(this.privacyPolicyAccepted);
      // Combines the flags as 31 * hash(first) + hash(second); Boolean.hashCode gives 1231 for
      // true and 1237 for false, so (true, false) hashes to 1231 * 31 + 1237 = 39398.
      return result * 31 + Boolean.hashCode(this.personalizedAdvertising);
   }

   public String toString() {
      return "AdSdkConsent(privacyPolicyAccepted=" + this.privacyPolicyAccepted + ", personalizedAdvertising=" + this.personalizedAdvertising + ')';
   }
}
