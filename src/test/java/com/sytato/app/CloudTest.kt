package com.sytato.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import com.sytato.app.start.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    @Before
    fun host() = TestHost.setUp()

    private val activity by lazy { TestHost.home() }

    private fun lines() = Screen.lines(activity)

    private fun recordFollowUp(neckComfort: String) {
        Screen.click(activity, "Record a follow-up")
        listOf("Saved result ID" to "res-101", "Product ID" to "helix-talalay-high", "Pillow name" to "Helix Talalay Latex",
            "Nights used (1-365)" to "14", "Neck comfort 0-10" to neckComfort, "Headache frequency 0-10" to "2",
            "Upper-back comfort 0-10" to "7", "Sleep quality 0-10" to "9").forEach { (hint, value) -> Screen.type(activity, hint, value) }
        Screen.click(activity, "Save follow-up")
    }

    @Test
    fun savedResultsAreListedSharedAndDeleted() {
        TestHost.signUp(activity, "sam@example.com")
        Screen.click(activity, "Saved cloud results")
        Screen.settle { "Side sleeper, firm mattress" in lines() }
        assertTrue("Back sleeper check" in lines())
        Screen.click(activity, "Share summary")
        val chooser = shadowOf(activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.contains("Top match: Helix Talalay Latex"))
        Screen.click(activity, "Delete saved result")
        Screen.settle { "Side sleeper, firm mattress" !in lines() && "Back sleeper check" in lines() }
    }

    @Test
    fun savedResultsAskAGuestToSignIn() {
        Screen.click(activity, "Saved cloud results")
        assertTrue("Sign in to view cloud results. Guest assessments stay on this device." in lines())
    }

    @Test
    fun guestFollowUpGoesToFeedbackAndAccountFollowUpToFollowups() {
        recordFollowUp("8")
        Screen.settle { ShadowToast.getTextOfLatestToast() == "Follow-up saved." }
        assertEquals("helix-talalay-high", TestHost.api.feedback.last().getString("productId"))
        val draft = JSONObject(SecureStore(activity).get("latest_follow_up")!!)
        assertTrue(draft.getBoolean("synced"))
        assertEquals("continue", draft.getString("guidanceCode"))
        Screen.click(activity, "Back")
        TestHost.signUp(activity, "followup@example.com")
        val feedbackBefore = TestHost.api.feedback.size
        recordFollowUp("6")
        Screen.settle { JSONObject(SecureStore(activity).get("latest_follow_up")!!).getInt("neckComfort") == 6 &&
            JSONObject(SecureStore(activity).get("latest_follow_up")!!).getBoolean("synced") }
        assertEquals(feedbackBefore, TestHost.api.feedback.size)
        val exported = PillowApiClient(SecureStore(activity)).get("/api/account/export").getJSONArray("followUps")
        assertEquals("helix-talalay-high", exported.getJSONObject(0).getString("productId"))
    }

    @Test
    fun followUpWithAScoreOverTenSendsNothing() {
        val feedbackBefore = TestHost.api.feedback.size
        recordFollowUp("11")
        assertEquals("Complete every required field with valid values.", ShadowToast.getTextOfLatestToast())
        Thread.sleep(200)
        assertEquals(feedbackBefore, TestHost.api.feedback.size)
        assertFalse(JSONObject(SecureStore(activity).get("latest_follow_up") ?: "{}").has("neckComfort"))
    }

    @Test
    fun reminderNotifiesInTheStoredLanguageAndOpensTheFollowUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Screen.click(activity, "Record a follow-up")
        Screen.click(activity, "Remind me in 7 days")
        SecureStore(app).put("language", "es")
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 6 * 86_400_000L)
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        Screen.settle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Seguimiento de Pillow Pair", notification.extras.getString("android.title"))
        val open = shadowOf(notification.contentIntent).savedIntent
        val opened = Robolectric.buildActivity(SytaToActivity::class.java, open).setup().get()
        assertTrue("Seguimiento de almohada" in Screen.lines(opened))
    }
}
