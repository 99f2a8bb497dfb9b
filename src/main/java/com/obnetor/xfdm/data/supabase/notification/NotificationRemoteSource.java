/*
 * Suspending calls to load notifications and to mark one as read by UUID, plus a non-suspending
 * Flow that takes an int max.
 */
package com.obnetor.xfdm.data.supabase.notification;

import java.util.UUID;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface NotificationRemoteSource {
    Object fetchNotifications(Continuation continuation);

    Flow observeNotifications(int max);

    Object markAsRead(UUID id, Continuation continuation);
}
