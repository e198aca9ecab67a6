/*
 * The start, not a test: launches MainActivity under Robolectric (the app's host here) with the
 * bridge device and registry stand-ins running, lets the first search settle, prints the texts
 * the screen shows and writes a PNG of it to target/start/screen.png. A script of user steps may
 * follow (README): -Dstart.script="tap:Scan;wait:3;type:ssid=Farm;tap:Configure;wait:70".
 */
package com.meltavel.onboarding.stubs

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meltavel.onboarding.android.MainActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val registry = RegistryStandIn()
    private val bridge = BridgeStandIn(ApplicationProvider.getApplicationContext(), registry = registry)
    private lateinit var activity: MainActivity

    @After
    fun tearDown() {
        bridge.close()
        registry.close()
    }

    @Test
    fun start() {
        registry.start()
        // The bridge is in Bluetooth range of a phone whose Bluetooth is on.
        bridge.install()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // The user allows the Bluetooth permissions the app asks for at its first start.
        shadowOf(activity).lastRequestedPermission?.let { request ->
            println("Permission request: ${request.requestedPermissions.joinToString()} -> allowed")
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            composeRule.runOnUiThread {
                @Suppress("DEPRECATION")
                activity.onRequestPermissionsResult(
                    request.requestCode,
                    request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
                )
            }
        }
        settle(composeRule, 7_000L)
        printScreen("start")
        System.getProperty("start.script").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
            val (verb, argument) = step.trim().split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> composeRule.onAllNodes(hasText(argument), useUnmergedTree = true)[0].performClick()
                "type" -> argument.split('=', limit = 2).let { (tag, text) ->
                    composeRule.onNode(hasTestTag(tag)).performTextReplacement(text)
                }
                "back" -> composeRule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
                "wait" -> Unit
                else -> error("unknown step: $step")
            }
            settle(composeRule, if (verb == "wait") (argument.toDouble() * 1000).toLong() else 500L)
            printScreen(step)
        }
        val picture = File("target/start/screen.png").apply { parentFile.mkdirs() }
        val bitmap = composeRule.runOnUiThread {
            val view = activity.window.decorView
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen picture: ${picture.absolutePath}")
    }

    private fun printScreen(title: String) {
        println("---- screen after: $title")
        screenTexts(composeRule).forEach { println("  $it") }
        findWebView(activity.window.decorView)?.let {
            println("  [web view] ${shadowOf(it).lastLoadedUrl}")
        }
    }
}

/**
 * Runs the main looper's virtual clock forward by [millis] in small steps while the app's IO runs
 * for real against the stand-ins.
 */
fun settle(rule: ComposeTestRule, millis: Long) {
    var left = millis
    while (left > 0) {
        val step = minOf(left, 100L)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        Thread.sleep(5)
        left -= step
    }
    rule.waitForIdle()
}

/** Runs the clock on in 100 ms steps until [done] holds; fails if [limitMillis] pass first. */
fun settleUntil(rule: ComposeTestRule, limitMillis: Long, done: () -> Boolean) {
    var waited = 0L
    while (!done() && waited < limitMillis) {
        settle(rule, 100L)
        waited += 100L
    }
    assertTrue("not reached in $limitMillis ms", done())
}

/** The texts and field values of every window's semantics tree, in screen order. */
fun screenTexts(rule: ComposeTestRule): List<String> {
    val texts = mutableListOf<String>()
    fun collect(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[field] ${it.text}" }
        node.children.forEach(::collect)
    }
    rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
    return texts
}

fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}
