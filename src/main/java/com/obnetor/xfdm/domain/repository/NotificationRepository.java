/*
 * Notification contract with a Flow that takes a limit, suspending clear and mark-read calls, and
 * a static bridge that fills in the default limit.
 */
package com.obnetor.xfdm.domain.repository;

import java.util.UUID;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface NotificationRepository {
    /**
     * Points at a singleton companion that has no members.
     */
    CompanionObject Companion = CompanionObject.INSTANCE;

    // Default-argument bridge: bit 0 of mask selects the default limit of 100.
    static Flow observeNotificationsDefault(NotificationRepository notificationRepository, int limit, int mask, Object marker) {
        // A non-null marker means a super call with default arguments, which this bridge refuses
        // by throwing.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: observeNotifications");
        }
        // With mask 1 and limit 5 the call becomes observeNotifications(100), and with mask 0 and
        // limit 5 it becomes observeNotifications(5).
        return notificationRepository.observeNotifications((mask & 1) != 0 ? 100 : limit);
    }

    Object clearNotifications(Continuation continuation);

    Flow observeNotifications(int limit);

    Object markNotificationRead(UUID notificationId, Continuation continuation);

    final class CompanionObject {
        public static final CompanionObject INSTANCE = new CompanionObject();
    }
}
