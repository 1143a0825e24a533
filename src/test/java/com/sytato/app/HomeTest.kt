/*
 * Checks the launcher screen under Robolectric: its buttons and guest notice, switching to Spanish
 * and how that choice is stored, and the links that open view intents. Each test builds a fresh
 * Home through TestHost after setUp.
 */
package com.sytato.app

import android.content.Context
import android.content.Intent
import com.sytato.app.start.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun host() = TestHost.setUp()

    @Test
    fun launchShowsHome() {
        val lines = Screen.lines(TestHost.home())
        assertTrue(lines.containsAll(listOf("Pillow Pair", "[Start fit assessment]", "[Optional account]", "[Saved cloud results]",
            "[Record a follow-up]", "[Help, privacy and safety]", "[Support development]", "[Español]", "Guest mode: no sign-in required.")))
    }

    @Test
    fun spanishSwitchesLabelsAndIsKeptEncrypted() {
        Screen.click(TestHost.home(), "Español")
        // A second Home is built so its labels come from the stored choice rather than from the
        // screen that was clicked.
        val next = TestHost.home()
        assertTrue(Screen.lines(next).containsAll(listOf("[Comenzar evaluación]", "[English]", "Modo invitado: no requiere inicio de sesión.")))
        val stored = next.getSharedPreferences("secure_store", Context.MODE_PRIVATE).getString("language", null)
        // The raw preference must exist and differ from the bare value, while SecureStore reads it
        // back as es.
        assertFalse(stored.isNullOrEmpty() || stored == "es")
        assertEquals("es", SecureStore(next).get("language"))
    }

    @Test
    fun helpLinksAndSupportOpenTheirUrls() {
        val activity = TestHost.home()
        // nextStartedActivity removes each intent it returns, so every call sees only the intent
        // its own click started.
        fun opened(label: String): String {
            Screen.click(activity, label)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            return intent.dataString!!
        }
        assertEquals("https://donate.stripe.com/PAYMENT_LINK_ID", opened("Support development"))
        // This click must start no activity, or the next call would pop that intent instead of the
        // privacy link.
        Screen.click(activity, "Help, privacy and safety")
        assertEquals("https://fitguide.example/privacy", opened("Open full privacy policy"))
        assertEquals("https://fitguide.example/delete-account/", opened("Account deletion instructions"))
        assertEquals("mailto:contact@fitguide.example", opened("contact@fitguide.example"))
        assertEquals("https://fitguide.example", opened("Pillow Pair website"))
    }
}
