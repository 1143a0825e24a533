package com.sytato.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.sytato.app.start.Screen
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun host() = TestHost.setUp()

    private val activity by lazy { TestHost.home() }

    private fun lines() = Screen.lines(activity)

    private fun signOut() {
        Screen.click(activity, "Account and cloud")
        Screen.click(activity, "Sign out")
        Screen.settle { "Guest mode: no sign-in required." in lines() }
    }

    private fun toast(text: String) = Screen.settle { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun createAccount() {
        TestHost.signUp(activity, "new@example.com")
        Screen.click(activity, "Account and cloud")
        assertTrue("Robin\nnew@example.com" in lines())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        TestHost.signUp(activity, "wrong@example.com")
        signOut()
        TestHost.accountForm(activity, "Sign in", "wrong@example.com", "not the password")
        toast("Invalid email or password.")
        TestHost.accountForm(activity, "Sign in", "wrong@example.com", "correct horse")
        Screen.settle { "Signed in as wrong@example.com" in lines() }
    }

    @Test
    fun shortPasswordIsRefusedByTheForm() {
        TestHost.accountForm(activity, "Sign in", "short@example.com", "short")
        assertEquals("Enter a valid email and password.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun passwordReset() {
        TestHost.accountForm(activity, "Email password-reset link", "", "")
        assertEquals("Enter your email first.", ShadowToast.getTextOfLatestToast())
        TestHost.signUp(activity, "reset@example.com")
        signOut()
        TestHost.accountForm(activity, "Email password-reset link", "reset@example.com", "")
        toast("If that account exists, a reset message was sent.")
        assertTrue("reset@example.com" in TestHost.api.passwordResets)
    }

    @Test
    fun launchDropsAnAccountTheServerNoLongerKnows() {
        val store = SecureStore(activity)
        store.put("session_cookies", "pillow_pair_session=expired")
        store.put("account", JSONObject().put("email", "gone@example.com").toString())
        val next = TestHost.home()
        Screen.settle { "Guest mode: no sign-in required." in Screen.lines(next) }
        assertNull(store.get("account"))
    }

    @Test
    fun exportSavesTheAccountJson() {
        TestHost.signUp(activity, "export@example.com")
        Screen.click(activity, "Account and cloud")
        Screen.click(activity, "Export my account data")
        Screen.settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val uri = Uri.parse("content://documents/export.json")
        val saved = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(uri, saved)
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("export@example.com", JSONObject(saved.toString()).getJSONObject("user").getString("email"))
    }

    @Test
    fun deleteAccount() {
        TestHost.signUp(activity, "delete@example.com")
        Screen.click(activity, "Account and cloud")
        Screen.click(activity, "Delete account and cloud data")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screen.settle { "Guest mode: no sign-in required." in lines() }
        TestHost.accountForm(activity, "Sign in", "delete@example.com", "correct horse")
        toast("Invalid email or password.")
    }
}
