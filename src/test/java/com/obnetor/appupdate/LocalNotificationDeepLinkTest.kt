package com.obnetor.appupdate

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.util.UUID
import notification.XfdmNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** S5/S6: channels, a posted local notification, and the request its tap hands back to MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalNotificationDeepLinkTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun notificationOpensItsDetailAndExtrasParse() {
        val manager = LocalNotificationManager(context)
        val system = context.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_HIGH, system.getNotificationChannel("xfdm_notifications").importance)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, system.getNotificationChannel("xfdm_system").importance)

        val id = UUID.randomUUID()
        manager.showNotification(
            XfdmNotification(id, UUID.randomUUID(), null, "system", "标题", "正文", emptyMap(), false, null, Instant.now(), null),
        )
        val posted = shadowOf(system).allNotifications.single()
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(id, tap.parseNotificationRequest()?.notificationId)

        val anime = Intent().putExtra("com.example.xfdm.extra.ANIME_ID", 42L)
        assertEquals(42L, anime.parseAnimeIdFromIntent())
        assertNull(Intent().putExtra("com.example.xfdm.extra.ANIME_ID", 0L).parseAnimeIdFromIntent())
        assertEquals("T1", Intent().putExtra("com.example.xfdm.extra.PAYMENT_TRADE_NO", " T1 ").parsePaymentResult()?.tradeNo)
        val list = Intent().putExtra("com.example.xfdm.extra.OPEN_NOTIFICATIONS", true).parseNotificationRequest()
        assertEquals(null, list?.notificationId)
        assertNull(Intent().parseNotificationRequest())
    }
}
