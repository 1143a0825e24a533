/*
 * Tests the photo path at two levels. The UI tests draw a figure on a flat grey bitmap, return it
 * as the camera result for the front or side button, and check what the questionnaire shows next:
 * a photo-based head load with scan confidence, or a retake notice when no person is found. The
 * other tests feed NativeVisionMath hand-placed 33-point pose landmarks and face points, and
 * CaptureQualityMath 4x4 pixel arrays, then check which CaptureIssue values come out and in what
 * order.
 */
package com.sytato.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import com.sytato.app.start.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoTest {
    @Before
    fun host() = TestHost.setUp()

    private val activity by lazy { TestHost.fitAssessment() }

    private fun lines() = Screen.lines(activity)

    /** A person standing on a plain background, 200x400: head, neck, torso and legs (two apart in front, one from the side). */
    private fun standing(side: Boolean): Bitmap {
        // Pixels are row-major at index y * 200 + x; the figure colour differs from this grey by
        // 370 summed over channels, well past the 60 that stubs/mediapipe/Figures.kt needs.
        val pixels = IntArray(200 * 400) { Color.rgb(190, 190, 190) }
        fun fill(x0: Int, y0: Int, x1: Int, y1: Int, inside: (Int, Int) -> Boolean = { _, _ -> true }) {
            for (y in y0..y1) for (x in x0..x1) if (inside(x, y)) pixels[y * 200 + x] = Color.rgb(50, 60, 90)
        }
        val headHalf = if (side) 19.0 else 15.0
        // Ellipse centred at 100,44 with half-height 24: from the front, x = 115 on row 44 gives
        // (15/15) squared = 1 and is filled, so the head is 31 px wide, or 39 from the side.
        fill(70, 20, 130, 68) { x, y -> ((x - 100) / headHalf).let { it * it } + ((y - 44) / 24.0).let { it * it } <= 1.0 }
        // The 13 px neck is much narrower than the head, which lets the figure finder place a neck
        // and so a head.
        fill(94, 66, 106, 76)
        if (side) fill(80, 76, 120, 210) else fill(65, 76, 135, 210)
        // From the front the legs are two 23 px columns with a gap at x 95-105, so the ankles come
        // from two runs; from the side one 25 px column is split at its quarters.
        if (side) fill(88, 210, 112, 380) else { fill(72, 210, 94, 380); fill(106, 210, 128, 380) }
        return Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, 200, 0, 0, 200, 400) }
    }

    private fun takePhoto(angle: String, photo: Bitmap) {
        Screen.click(activity, "Take $angle photo")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // Answers the capture request with the bitmap in the data extra, the form in which a
        // camera app returns a thumbnail when no output file is given.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        Screen.settle()
    }

    @Test
    fun frontAndSidePhotosFeedTheScanIntoTheResult() {
        Screen.type(activity, "Height in cm", "172")
        takePhoto("front", standing(side = false))
        takePhoto("side", standing(side = true))
        assertEquals(2, lines().count { it == "Photo ready." })
        Screen.click(activity, "See my fit")
        assertTrue("Estimated from photo-derived head geometry with a broad uncertainty band." in lines())
        assertTrue(lines().any { it.matches(Regex("Scan confidence: \\d+%")) })
    }

    @Test
    fun blankPhotoShowsThatNoPersonWasFound() {
        Screen.type(activity, "Height in cm", "172")
        // A single colour leaves no pixel away from the background, so no figure is found.
        val blank = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(190, 190, 190)) }
        takePhoto("front", blank)
        assertTrue(lines().any { it.contains("A full person was not detected.") })
        takePhoto("side", standing(side = true))
        Screen.click(activity, "See my fit")
        assertTrue("Photos need a retake" in lines())
        assertTrue(lines().any { it.contains("A full person was not detected.") })
        Screen.click(activity, "Continue without photos")
        assertTrue("No usable circumference was entered, so the app uses a broad support-load range." in lines())
    }

    /**
     * Builds the 33 pose slots; any index not placed gets a centred point with zero visibility and
     * presence.
     */
    private fun landmarks(vararg placed: Pair<Int, VisionLandmark>) =
        List(33) { index -> placed.firstOrNull { it.first == index }?.second ?: VisionLandmark(0.5, 0.5, visibility = 0.0, presence = 0.0) }

    private val standingPose = landmarks(0 to VisionLandmark(0.5, 0.1), 7 to VisionLandmark(0.54, 0.1), 8 to VisionLandmark(0.46, 0.1),
        11 to VisionLandmark(0.6, 0.2), 12 to VisionLandmark(0.4, 0.2), 27 to VisionLandmark(0.55, 0.92), 28 to VisionLandmark(0.45, 0.92))
    private val face = listOf(VisionLandmark(0.46, 0.06), VisionLandmark(0.54, 0.14))

    @Test
    fun validationRules() {
        assertTrue(NativeVisionMath.validate("front", VisionSignals(standingPose, face, 0.8, emptyList())).valid)
        val twoPeople = NativeVisionMath.validate("front", VisionSignals(standingPose, face, 0.8, emptyList(), personCount = 2))
        assertEquals(listOf(CaptureIssue.ONE_PERSON_ONLY), twoPeople.issues)
        // A missing face fails the front angle, while the same signals pass for the side.
        val noFace = NativeVisionMath.validate("front", VisionSignals(standingPose, null, 0.8, emptyList()))
        assertEquals(listOf(CaptureIssue.FACE_REQUIRED), noFace.issues)
        assertTrue(NativeVisionMath.validate("side", VisionSignals(standingPose, null, 0.8, emptyList())).valid)
        // Quality 0.39 fails where 0.8 passes, so the detail limit lies between them.
        val dim = NativeVisionMath.validate("side", VisionSignals(standingPose, null, 0.39, emptyList()))
        assertEquals(listOf(CaptureIssue.LOW_DETAIL), dim.issues)
        // Ankles at y 1.2 lie below the frame; comparing lists also fixes the order of the two
        // issues.
        val cropped = standingPose.toMutableList().apply { this[27] = VisionLandmark(0.55, 1.2); this[28] = VisionLandmark(0.45, 1.2) }
        val croppedIssues = NativeVisionMath.validate("side", VisionSignals(cropped, null, 0.8, emptyList())).issues
        assertEquals(listOf(CaptureIssue.OUTSIDE_FRAME, CaptureIssue.POSE_INCOMPLETE), croppedIssues)
    }

    @Test
    fun metricsRefuseAnInvalidHeightOrPhoto() {
        val front = VisionSignals(standingPose, face, 0.8, emptyList())
        val side = VisionSignals(standingPose, face, 0.8, emptyList())
        assertTrue(runCatching { NativeVisionMath.metrics(front, side, 119.0) }.exceptionOrNull() is IllegalArgumentException)
        // A null pose fails only the side; validations holds front then side, so index 1 is the
        // side check.
        val failed = runCatching { NativeVisionMath.metrics(front, VisionSignals(null, null, 0.8, emptyList()), 170.0) }.exceptionOrNull()
        assertEquals(listOf("side"), (failed as InvalidPersonPhotosException).invalidAngles)
        assertEquals(CaptureIssue.NO_PERSON, failed.validations[1].issues.single())
        val scan = NativeVisionMath.metrics(front, side, 170.0)
        assertTrue(scan.confidence in 0.0..0.92)
        assertTrue(scan.neckLengthMm in 45.0..190.0)
    }

    @Test
    fun captureQualityRules() {
        val flat = CaptureQualityMath.measure(IntArray(16) { Color.rgb(120, 120, 120) }, 4, 4)
        assertEquals(listOf(CaptureIssue.LOW_DETAIL), flat.blockingIssues())
        // Neighbouring pixels alternate black and white, giving both clipping and noise, in that
        // order.
        val checker = CaptureQualityMath.measure(IntArray(16) { if ((it % 4 + it / 4) % 2 == 0) Color.BLACK else Color.WHITE }, 4, 4)
        assertEquals(listOf(CaptureIssue.CLIPPED_LIGHTING, CaptureIssue.EXCESSIVE_NOISE), checker.blockingIssues())
        val halfLit = CaptureQualityMath.measure(IntArray(16) { if (it % 4 < 2) Color.rgb(20, 20, 20) else Color.rgb(200, 200, 200) }, 4, 4)
        assertTrue(halfLit.lightingAsymmetry > 170.0)
        assertTrue("Light falls unevenly from one side." in halfLit.warnings())
        val dark = CaptureQualityMath.measure(IntArray(16) { if (it % 2 == 0) Color.rgb(5, 5, 5) else Color.rgb(14, 14, 14) }, 4, 4)
        assertTrue(dark.blockingIssues().isEmpty())
        assertTrue("The photo is dark; add light." in dark.warnings())
        // The dark photo raises no blocking issue in measure, yet its quality score is too low for
        // validate, which gives LOW_DETAIL.
        val darkPhoto = NativeVisionMath.validate("side", VisionSignals(standingPose, null, dark.quality(), dark.warnings()))
        assertEquals(listOf(CaptureIssue.LOW_DETAIL), darkPhoto.issues)
    }
}
