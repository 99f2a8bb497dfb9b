package com.obnetor.xfdm.core.ad;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

import kotlin.text.StringsKt;

public abstract class AdUtilsKt {
   /**
    * Only the error code and the preload flag are kept from the AdError.
    */
   public static final TakuVendorError toAdErrorInfo(AdError $this$toAdErrorInfo, boolean isPreload) {
      return new TakuVendorError($this$toAdErrorInfo.getCode(), isPreload);
   }

   // Default-argument bridge: isPreload falls back to false when bit 0 of the mask is set.
   public static TakuVendorError toAdErrorInfo$default(AdError error, boolean isPreload, int mask, Object handler) {
      if ((mask & 1) != 0) {
         isPreload = false;
      }

      return toAdErrorInfo(error, isPreload);
   }

   /**
    * Same result as toAdErrorInfo, under another name.
    */
   public static final TakuVendorError createAdErrorInfo(AdError $this$createAdErrorInfo, boolean isPreload) {
      return toAdErrorInfo($this$createAdErrorInfo, isPreload);
   }

   /**
    * Forwards to getShowId, so a missing or blank id also gives null here.
    */
   public static final String readShowId(ATAdInfo info) {
      return getShowId(info);
   }

   // Returns null when the show id is missing or blank.
   public static final String getShowId(ATAdInfo $this$getShowId) {
      String showId = $this$getShowId.getShowId();
      // Whitespace-only ids such as "  " count as blank and also return null.
      return showId != null && !StringsKt.isBlank((CharSequence)showId) ? showId : null;
   }
}
