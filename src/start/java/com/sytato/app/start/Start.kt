package com.sytato.app.start

import com.sytato.app.SytaToActivity
import com.sytato.stubs.api.PillowApiStub
import com.sytato.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts Pillow Pair under Robolectric, its host here, against the API stand-in on this machine,
 * and prints what the screen shows. Each argument is the label of a button to tap next; after
 * each tap the screen is printed again.
 */
fun main(args: Array<String>) {
    val api = PillowApiStub().start()
    System.setProperty("pillowpair.origin", api.origin)
    System.setProperty("pillowpair.taps", args.joinToString("\u0000"))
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
        val activity = Robolectric.buildActivity(SytaToActivity::class.java).setup().get()
        Screen.settle()
        println(Screen.lines(activity).joinToString("\n"))
        for (tap in System.getProperty("pillowpair.taps").split("\u0000").filter(String::isNotBlank)) {
            Screen.click(activity, tap)
            Thread.sleep(300)
            Screen.settle()
            println("\n--- after tapping \"$tap\"\n" + Screen.lines(activity).joinToString("\n"))
        }
    }
}
