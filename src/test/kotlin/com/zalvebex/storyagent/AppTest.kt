package com.zalvebex.storyagent

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import composestub.ComposeHosts
import composestub.HeadlessHost
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.servers.CommunityServer

/** Base of the app tests: the community stand-in on a free port, the app's LAN setting pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val community = CommunityServer()
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected var controller: ActivityController<MainActivity>? = null

    @Before fun pointAtStandIn() {
        // Robolectric keeps objects across the tests of one sandbox: start each test with a fresh client.
        ZalvebexServer::class.java.getDeclaredField("sp").apply { isAccessible = true }.set(null, null)
        ChatHub.rt = ChatHub.Rt(); openSheet.value = null
        app.getSharedPreferences("zalvebex_server", Context.MODE_PRIVATE).edit()
            .putString("lan_ip", "127.0.0.1:${community.port}").commit()
    }

    @After fun stopAll() {
        Help.close()
        controller?.pause()?.stop()?.destroy()
        community.close()
    }

    protected fun launch(): HeadlessHost {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller = c
        return ComposeHosts.hostOf(c.get()) as HeadlessHost
    }

    /** Runs the main looper and recomposes until [cond] holds. */
    protected fun HeadlessHost.waitFor(what: String, timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            shadowOf(Looper.getMainLooper()).idle(); settle(); Thread.sleep(10)
        }
    }

    protected fun HeadlessHost.waitText(text: String, substring: Boolean = false) =
        waitFor("'$text'") { findByText(text, substring) != null }

    /** Types [text] into a text field through its semantics action. */
    protected fun HeadlessHost.setText(field: SemanticsNode, text: String) {
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text)); settle()
    }

    protected fun HeadlessHost.assertText(text: String, substring: Boolean = false) =
        assertNotNull("'$text' not on screen: ${texts()}", findByText(text, substring))
}
