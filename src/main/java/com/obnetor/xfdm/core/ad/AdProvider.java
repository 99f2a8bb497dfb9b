/*
 * Suspending ad-provider contract as seen from Java. Each method is a Kotlin suspend function, so
 * it takes a trailing Continuation and returns Object, which is either its result or the coroutine
 * suspension marker. Load and show outcomes come back through the passed Function0/Function1
 * callbacks, with failures carried as TakuVendorError.
 */
package com.obnetor.xfdm.core.ad;

import android.app.Activity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface AdProvider {
    Object initialize(Activity activity, SdkRewardedRequest request, Continuation<? super Unit> $completion);

    Object applyConsent(AdSdkConsent consent, Continuation<? super Unit> $completion);

    Object showAd(Activity activity, SdkInterstitialRequest request, Function0<Unit> onAdClosed, Function1<? super TakuVendorError, Unit> onAdShowFailed, Continuation<? super Unit> $completion);

    Object loadAd(Activity activity, SdkRewardedRequest request, Function0<Unit> onAdLoaded, Function1<? super TakuVendorError, Unit> onAdLoadFailed, Continuation<? super Unit> $completion);

}
