/*
 * Translates the entry point that started a payment recovery into the ad-free sync trigger to use,
 * grouping the page and user entries under Manual.
 */
package com.obnetor.xfdm.domain.usecase.payment;

import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncTrigger;
import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryEntry;

import kotlin.NoWhenBranchMatchedException;

public abstract class PaymentRecoveryTriggerKt {
    /**
     * Delegates straight to mapRecoveryEntry, so both methods return the same trigger for every
     * entry.
     */
    public static final AdFreeSyncTrigger toSyncTrigger(PaymentRecoveryEntry paymentRecoveryEntry) {
        return mapRecoveryEntry(paymentRecoveryEntry);
    }

    public static final AdFreeSyncTrigger mapRecoveryEntry(PaymentRecoveryEntry paymentRecoveryEntry) {
        // A null entry throws NullPointerException here before any case is tried; MembershipPage,
        // for example, falls through to Manual.
        switch (paymentRecoveryEntry) {
            case ColdStart:
                return AdFreeSyncTrigger.Startup;
            case Foreground:
                return AdFreeSyncTrigger.Foreground;
            case NetworkRecovery:
                return AdFreeSyncTrigger.NetworkRecovery;
            case OrdersPaid:
                return AdFreeSyncTrigger.Payment;
            case ProfilePage:
            case MembershipPage:
            case UserRequest:
                return AdFreeSyncTrigger.Manual;
            // Reached only by an enum constant not listed above, which then throws rather than
            // returning null.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
