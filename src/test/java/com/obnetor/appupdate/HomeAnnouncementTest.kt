package com.obnetor.appupdate

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.userPreferencesDataStore
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S4: a popup announcement from the server shows over the home tab; "今日不再弹出" then 知道了 keeps it away for today. */
@RunWith(RobolectricTestRunner::class)
class HomeAnnouncementTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun popupNotAgainToday() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val preferences = UserPreferencesRepository(context.userPreferencesDataStore)
        runBlocking {
            preferences.acceptPrivacyPolicy()
            // the beta channel offers nothing newer, so no optional update takes this start's one optional screen
            preferences.setAppUpdateChannel(XfdmAppUpdateChannel.Beta)
        }
        // the seed has banner and dialog announcements only: this test publishes one in popup mode for its run
        ReplacementDb.query("insert into announcements (id, title, display_mode) values (901, '开播提醒', 'popup')")
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitUntil(30_000) {
                    compose.mainClock.advanceTimeBy(500)
                    shows("今日不再弹出")
                }
                assertEquals(true, shows("开播提醒"))
                compose.onAllNodes(hasText("今日不再弹出"))[0].performClick()
                compose.onAllNodes(hasText("知道了"))[0].performClick()
                // the suppression is stored on a background thread: wait for it in real time
                val stored = { runBlocking { preferences.homePopupAnnouncementSuppressionFlow.first() } }
                compose.waitUntil(20_000) { !shows("今日不再弹出") && stored().announcementIds.isNotEmpty() }
                val suppressed = stored()
                assertEquals(LocalDate.now().toString(), suppressed.localDate)
                assertEquals(setOf("901"), suppressed.announcementIds)
            }
        } finally {
            ReplacementDb.query("delete from announcements where id = 901")
        }
    }
}
