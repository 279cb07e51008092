/*
 * Runs only the start test through JUnitCore from main, prints the trace of each failure, and
 * exits with 0 when the test passed and 1 otherwise.
 */
package io.dordavan.com.coloringbook

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import kotlin.system.exitProcess

/**
 * The README's start command: runs the app under Robolectric as Android starts it (BookApp, then
 * the manifest's launcher activity) and prints what the start screen shows.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = launch(app).get()
        // Prints the title and class of the launched activity, then each text it shows, indented.
        println("${activity.title}: ${activity.javaClass.simpleName}")
        shownTexts(activity.window.decorView).forEach { println("  $it") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Request.method(StartApp::class.java, "start"))
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
