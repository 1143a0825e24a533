package com.sytato.app.start

import android.app.Activity
import com.sytato.app.SytaToActivity
import com.sytato.stubs.api.PillowApiStub
import com.sytato.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts Pillow Pair under Robolectric, its host here, against the API stand-in on this machine,
 * and prints what the screen shows. The arguments, split at ';', are steps: the label of a button
 * to tap, or hint=value to type into a field. After each tap the screen is printed again.
 */
fun main(args: Array<String>) {
    val api = PillowApiStub().start()
    System.setProperty("pillowpair.origin", api.origin)
    System.setProperty("pillowpair.taps", args.joinToString(";"))
    val result = JUnitCore.runClasses(Session::class.java)
    result.failures.forEach { println(it.message) }
    api.stop()
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Session {
    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        val screens = mutableListOf<Activity>(Robolectric.buildActivity(SytaToActivity::class.java).setup().get())
        Screen.settle()
        println(Screen.lines(screens.last()).joinToString("\n"))
        for (step in System.getProperty("pillowpair.taps").split(";").map(String::trim).filter(String::isNotEmpty)) {
            val current = screens.last()
            if ('=' in step) {
                Screen.type(current, step.substringBefore('='), step.substringAfter('='))
                continue
            }
            Screen.click(current, step)
            Thread.sleep(300)
            Screen.settle()
            val started = shadowOf(current).nextStartedActivity
            if (started?.component?.packageName == current.packageName) {
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(started.component!!.className) as Class<Activity>
                screens += Robolectric.buildActivity(screen, started).setup().get()
            } else if (started != null) {
                println("\n--- opens ${started.action} ${started.dataString ?: ""}")
            }
            if (screens.last().isFinishing) screens.removeAt(screens.lastIndex)
            ShadowToast.getTextOfLatestToast()?.let { println("\n--- toast: $it") }
            ShadowToast.reset()
            println("\n--- after tapping \"$step\"\n" + Screen.lines(screens.last()).joinToString("\n"))
        }
    }
}
