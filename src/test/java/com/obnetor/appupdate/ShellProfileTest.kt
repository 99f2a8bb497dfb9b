package com.obnetor.appupdate

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.session.LoginIdentifier
import com.obnetor.xfdm.feature.profile.AccountBackend
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A5 from the start: a user signed in on this device opens the 我的 tab and the shell shows their profile page. */
@RunWith(RobolectricTestRunner::class)
class ShellProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun profileTabShowsTheSignedInUser() {
        // The session is stored where the app's own Supabase client reads it at start.
        val backend = AccountBackend()
        runBlocking { backend.users.signIn(LoginIdentifier.Email("demo@xfdm.local"), "demo1234") }
        backend.db.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) { shows("同意并继续") }
            compose.onAllNodes(hasText("同意并继续"))[0].performClick()
            compose.waitUntil(20_000) { shows("我的") }
            compose.onAllNodes(hasText("我的"))[0].performClick()
            compose.waitUntil(30_000) { shows("演示用户") }
            compose.waitUntil(20_000) { shows("@demo") }
        }
    }
}
