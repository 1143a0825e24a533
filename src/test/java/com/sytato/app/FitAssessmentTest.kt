/*
 * Drives the questionnaire under Robolectric through the Screen helpers and also calls
 * PillowEngine directly. The UI tests open the questionnaire from Home via TestHost, type a
 * height, press buttons and read the rendered lines: a normal result with a score, a product and a
 * manufacturer link, two answers that stop before any matches, and the toast for a missing height.
 * The engine tests compare recommendations and head load across FitProfile inputs. TestHost.setUp
 * must run before the activity is built, and the @Before step together with the lazy activity
 * ensures that order.
 */
package com.sytato.app

import android.content.Intent
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.sytato.app.start.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FitAssessmentTest {
    @Before
    fun host() = TestHost.setUp()

    /**
     * Built on first use inside a test body, so always after setUp; the two engine tests never
     * touch it and so never build an activity.
     */
    private val activity by lazy { TestHost.fitAssessment() }

    private fun lines() = Screen.lines(activity)

    /**
     * The spinner is found by position: it must be the view right after the label whose text
     * equals the question, and its adapter must hold an item equal to the answer, or first throws.
     */
    private fun select(question: String, answer: String) {
        val label = Screen.views(activity).filterIsInstance<TextView>().first { it.text.toString() == question }
        val parent = label.parent as ViewGroup
        val spinner = parent.getChildAt(parent.indexOfChild(label) + 1) as Spinner
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == answer })
    }

    @Test
    fun sideSleeperSeesMatchesAndTheSideTarget() {
        Screen.type(activity, "Height in cm", "175")
        Screen.click(activity, "See my fit")
        val lines = lines()
        // One digit on each side of every decimal point, so 4.5-5.5 matches but 10.0-11.0 would
        // not.
        assertTrue(lines.any { it.matches(Regex("Side: \\d\\.\\d-\\d\\.\\d in compressed")) })
        assertTrue(lines.any { it.matches(Regex("Score: \\d+/100")) })
        assertTrue(lines.any { it.startsWith("Helix ") || it.startsWith("TEMPUR-Pedic ") || it.startsWith("Purple ") })
        assertTrue(lines.any { it.startsWith("Product ID: ") })
        Screen.click(activity, "View at manufacturer")
        // Pops the intent the click started; a null here fails on the next line.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("https://"))
        Screen.click(activity, "Back to questions")
        assertTrue("<Height in cm: 175>" in lines())
    }

    @Test
    fun newWeaknessStopsWithTheUrgentMessage() {
        Screen.type(activity, "Height in cm", "170")
        Screen.click(activity, "New weakness")
        Screen.click(activity, "See my fit")
        assertTrue(lines().any { it.contains("These symptoms can require urgent medical evaluation.") })
        assertFalse("Product matches" in lines())
    }

    @Test
    fun postSurgeryWithoutEvaluationAsksForOne() {
        Screen.type(activity, "Height in cm", "170")
        select("Status", "After surgery")
        Screen.click(activity, "See my fit")
        assertTrue(lines().any { it.startsWith("A pillow recommendation should wait until these symptoms have been evaluated.") })
        assertFalse("Product matches" in lines())
    }

    @Test
    fun emptyHeightShowsAMessageAndNoResult() {
        Screen.click(activity, "See my fit")
        assertEquals("Enter your height in centimetres.", ShadowToast.getTextOfLatestToast())
        assertFalse("Your support profile" in lines())
    }

    @Test
    fun materialsToAvoidDropThoseProducts() {
        val all = PillowEngine.generate(FitProfile()).recommendations
        assertTrue(all.any { it.product.material == "memory-foam" })
        val avoiding = PillowEngine.generate(FitProfile(sleep = SleepProfile(materialAvoidances = listOf("memory-foam", "latex"))))
        // Checked first so that the all() below cannot pass on an empty list.
        assertTrue(avoiding.recommendations.isNotEmpty())
        assertTrue(avoiding.recommendations.all { it.product.material == "hybrid" })
    }

    @Test
    fun enteredHeadCircumferenceChangesTheHeadLoad() {
        val broad = PillowEngine.generate(FitProfile()).headLoad
        val measured = PillowEngine.generate(FitProfile(basic = BasicProfile(headCircumferenceCm = 60.0))).headLoad
        // The two midpoints must differ by more than 0.001 kg.
        assertNotEquals(broad.midpointKg, measured.midpointKg, 0.001)
        assertEquals("Estimated from your entered head circumference with a broad uncertainty band.", measured.explanation)
        // Outside 48-68 cm the entry is not used.
        assertEquals(broad, PillowEngine.generate(FitProfile(basic = BasicProfile(headCircumferenceCm = 80.0))).headLoad)
    }
}
