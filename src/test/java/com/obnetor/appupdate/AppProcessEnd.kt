package com.obnetor.appupdate

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfdm.core.datastore.DataStoreProvider
import kotlin.concurrent.thread
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Ends a test's app as its process would end, for classes with several tests. Robolectric runs them in one JVM, each
 * with a new XfdmApplication, but the preferences DataStore is one per process (a top-level delegate) and outlives it,
 * and the main looper's messages are dropped between tests. An edit that the app scope (Dispatchers.Main) was still
 * making when a test closed has its change posted to that looper: dropped, it holds the store's writer for good, and
 * every later test's edits (and the start-up steps that wait on them: consent, the refreshes' caches) never return.
 * Outside the activity's rule (a lower order), this cancels the app scope once the activity has closed and runs the
 * main looper until an edit goes through.
 */
class AppProcessEnd : ExternalResource() {
    override fun after() {
        val app = ApplicationProvider.getApplicationContext<XfdmApplication>()
        app.applicationScope.cancel()
        val edit = thread(isDaemon = true) { runBlocking { DataStoreProvider.getDataStore(app).edit { } } }
        val deadline = System.currentTimeMillis() + 30_000
        while (edit.isAlive && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            edit.join(20)
        }
        check(!edit.isAlive) { "the app's DataStore stayed locked after the test" }
    }
}
