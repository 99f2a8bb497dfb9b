package com.obnetor.appupdate

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.userPreferencesDataStore
import kotlinx.coroutines.runBlocking
import java.time.Instant
import java.util.UUID
import notification.XfdmNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * S5/S6: channels, a posted local notification, the request its tap hands back to MainActivity (the tap opens the
 * notifications page from the start; signed out it asks to sign in), the notification permission the start asks for
 * once consent is given and no optional screen is due, and the other extras the parser accepts.
 * The xfdm:// and https link forms test a blanked scheme, path segment or host: no link reaches them.
 */
@RunWith(RobolectricTestRunner::class)
class LocalNotificationDeepLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(done: () -> Boolean) = runCatching { compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); done() } }
        .getOrElse { throw AssertionError("the screen shows:\n" + XfdmStart.screenText(compose), it) }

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
        val preferences = UserPreferencesRepository(context.userPreferencesDataStore)
        // the beta channel offers no update, so the start's optional slot is left to the notification permission
        runBlocking { preferences.acceptPrivacyPolicy(); preferences.setAppUpdateChannel(XfdmAppUpdateChannel.Beta) }
        ActivityScenario.launch<MainActivity>(tap).use { scenario ->
            compose.waitUntil(20_000) { shows("登录后查看通知") }
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            waitFor { shadowOf(activity).lastRequestedPermission != null }
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        }

        val anime = Intent().putExtra("com.example.xfdm.extra.ANIME_ID", 42L)
        assertEquals(42L, anime.parseAnimeIdFromIntent())
        assertNull(Intent().putExtra("com.example.xfdm.extra.ANIME_ID", 0L).parseAnimeIdFromIntent())
        assertEquals("T1", Intent().putExtra("com.example.xfdm.extra.PAYMENT_TRADE_NO", " T1 ").parsePaymentResult()?.tradeNo)
        val list = Intent().putExtra("com.example.xfdm.extra.OPEN_NOTIFICATIONS", true).parseNotificationRequest()
        assertEquals(null, list?.notificationId)
        assertNull(Intent().parseNotificationRequest())
    }
}
