/*
 * The start (stubs/): not a test. Robolectric only runs under a JUnit runner, so main() runs this
 * class through JUnitCore. It seeds the community server's LAN address (-Dlan, default
 * 127.0.0.1:8080) and the AI chat's model endpoint and MCP server (the stand-ins) before BootGate
 * syncs, opens MainActivity in a ComposeWindow and services the Android main looper until the
 * window is closed (or -Dlauncher.maxMillis passes).
 */
package com.zalvebex.storyagent

import android.content.Context
import android.os.Looper
import composestub.ComposeHosts
import composestub.WindowHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        System.setProperty("java.awt.headless", "false") // RobolectricTestRunner's static init forced it to true
        // Compose desktop composes on the AWT EDT: while the window is up, Dispatchers.Main is the EDT.
        Dispatchers.setMain(Dispatchers.Swing)
        ComposeHosts.factory = { a -> WindowHost("StoryAgent") }
        RuntimeEnvironment.getApplication().getSharedPreferences("zalvebex_server", Context.MODE_PRIVATE)
            .edit().putString("lan_ip", System.getProperty("lan").takeUnless { it.isNullOrBlank() } ?: "127.0.0.1:8080").commit()
        // the AI chat's model endpoint and MCP server: the stand-ins (-Dmodel / -Dmcp, default 127.0.0.1:8090 / :8091)
        val modelAddr = System.getProperty("model").takeUnless { it.isNullOrBlank() } ?: "127.0.0.1:8090"
        val mcpAddr = System.getProperty("mcp").takeUnless { it.isNullOrBlank() } ?: "127.0.0.1:8091"
        RuntimeEnvironment.getApplication().getSharedPreferences("story_agent_ai", Context.MODE_PRIVATE).edit()
            .putString("baseUrl", "http://$modelAddr/v1").putString("apiKey", "sk-stand-in-1").putString("model", "stand-in").commit()
        RuntimeEnvironment.getApplication().getSharedPreferences("mcp_servers", Context.MODE_PRIVATE).edit()
            .putString("servers", "[{\"name\":\"demo\",\"url\":\"http://$mcpAddr/mcp\",\"token\":\"\"}]").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = ComposeHosts.hostOf(controller.get()) as WindowHost
        val maxMillis = System.getProperty("launcher.maxMillis")?.toLongOrNull() ?: Long.MAX_VALUE
        val start = System.currentTimeMillis()
        val mainLooper = shadowOf(Looper.getMainLooper())
        while (host.isOpen && System.currentTimeMillis() - start < maxMillis) {
            mainLooper.idle()
            Thread.sleep(10)
        }
        controller.pause().stop().destroy()
        Dispatchers.resetMain()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
