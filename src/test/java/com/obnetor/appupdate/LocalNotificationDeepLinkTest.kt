package com.obnetor.appupdate

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.obnetor.xfdm.core.ReplacementDb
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
import org.robolectric.annotation.Config

/**
 * S5/S6: channels, a posted local notification, the request its tap hands back to MainActivity (the tap opens the
 * notifications page from the start; signed out it asks to sign in), the notification permission the start asks for
 * once consent is given and no optional screen is due; once granted, the demo account's unread server notification is
 * posted by NotificationCoordinator and its tap opens it on the notifications page; and the other extras the parser accepts.
 * The xfdm:// and https link forms test a blanked scheme, path segment or host: no link reaches them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp") // a phone-sized screen, as the other sign-in tests
class LocalNotificationDeepLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
    // the app's main-thread coroutines (view models, NotificationCoordinator) run only when the test runs the main looper
    private fun waitFor(done: () -> Boolean) = runCatching { compose.waitUntil(60_000) { compose.mainClock.advanceTimeBy(500); shadowOf(Looper.getMainLooper()).idle(); done() } }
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
        // demo's rows as the seed has them (two unread), before and after: other tests count them
        val seedUnread = "update notifications set is_read = type = 'system', read_at = case when type = 'system' then created_at + interval '1 hour' end " +
            "where user_id = (select id from profiles where username = 'demo')"
        ReplacementDb.query(seedUnread)
        shadowOf(system).setNotificationsEnabled(false) // until the permission is granted
        fun posted() = shadowOf(system).allNotifications.firstOrNull { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}" == "米卡 回复了你的评论" }
        try {
            ActivityScenario.launch<MainActivity>(tap).use { scenario ->
                compose.waitUntil(20_000) { shows("登录后查看通知") }
                lateinit var activity: MainActivity
                scenario.onActivity { activity = it }
                waitFor { shadowOf(activity).lastRequestedPermission != null }
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
                // the user allows it, then signs in as demo from 我的: NotificationCoordinator posts demo's unread reply,
                // and its tap opens it on the notifications page
                shadowOf(system).setNotificationsEnabled(true)
                scenario.onActivity {
                    shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                    it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
                }
                compose.onAllNodes(hasContentDescription("返回") and hasClickAction())[0].performClick()
                waitFor { shows("我的") }
                click("我的")
                waitFor { shows("登录 / 注册") }
                click("登录 / 注册")
                waitFor { shows("邮箱或用户名") }
                compose.onAllNodes(hasSetTextAction())[0].performTextInput("demo@xfdm.local")
                compose.onAllNodes(hasSetTextAction())[1].performTextInput("demo1234")
                compose.onAllNodes(hasText("登录") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
                waitFor { posted() != null }
                assertEquals(LocalNotificationManager.CHANNEL_ID_DEFAULT, posted()!!.channelId)
                assertEquals(false, shows("通知详情"))
                scenario.onActivity {
                    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, shadowOf(posted()!!.contentIntent).savedIntent)
                    it.intent = tap // ActivityScenario knows its activity by its launch intent: its close waits for that one
                }
                waitFor { shows("通知详情") && shows("同感！") }
            }
        } finally {
            ReplacementDb.query(seedUnread)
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
