package com.sytato.app

import com.sytato.app.start.Screen
import com.sytato.stubs.api.PillowApiStub
import com.sytato.stubs.keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the app needs from stubs/ in every test: the keystore and one API stand-in, set before the client reads its origin. */
object TestHost {
    val api: PillowApiStub by lazy { PillowApiStub().start().also { System.setProperty("pillowpair.origin", it.origin) } }

    fun setUp() {
        AndroidKeyStoreProvider.install()
        api
    }

    /** The questionnaire as Home starts it. */
    fun fitAssessment(): MainActivity {
        val home = Robolectric.buildActivity(SytaToActivity::class.java).setup().get()
        Screen.click(home, "Start fit assessment")
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }
}
