package com.obnetor.appupdate

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.userPreferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S3: after an upgrade (last seen 6.0.25) the start shows what's new for 6.0.26 once; closing it records the version. */
@RunWith(RobolectricTestRunner::class)
class WhatsNewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun whatsNewAfterUpgrade() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val preferences = UserPreferencesRepository(context.userPreferencesDataStore)
        runBlocking {
            preferences.acceptPrivacyPolicy()
            preferences.setWhatsNewLastSeenVersion("6.0.25")
            // the beta channel offers nothing newer, so no optional update takes this start's one optional screen
            preferences.setAppUpdateChannel(XfdmAppUpdateChannel.Beta)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(30_000) {
                compose.mainClock.advanceTimeBy(500)
                shows("看看新内容")
            }
            assertEquals(true, shows("已更新到 6.0.26"))
            compose.onAllNodes(hasText("知道啦"))[0].performClick()
            // the version is stored on a background thread: wait for it in real time
            compose.waitUntil(20_000) { !shows("看看新内容") && runBlocking { preferences.whatsNewLastSeenVersionFlow.first() } == "6.0.26" }
        }
    }
}
