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

    /** The app as its launcher starts it. */
    fun home(): SytaToActivity = Robolectric.buildActivity(SytaToActivity::class.java).setup().get()

    /** The questionnaire as Home starts it. */
    fun fitAssessment(): MainActivity {
        val home = home()
        Screen.click(home, "Start fit assessment")
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    /** Fills the account form, opening it from Home when needed, and presses the button. */
    fun accountForm(activity: SytaToActivity, button: String, email: String, password: String, name: String = "") {
        if ("[Optional account]" in Screen.lines(activity)) Screen.click(activity, "Optional account")
        Screen.type(activity, "Name (for a new account)", name)
        Screen.type(activity, "Email", email)
        Screen.type(activity, "Password (8+ characters)", password)
        Screen.click(activity, button)
    }

    fun signUp(activity: SytaToActivity, email: String) {
        accountForm(activity, "Create account", email, "correct horse", "Robin")
        Screen.settle { "Signed in as $email" in Screen.lines(activity) }
    }
}
