/*
 * Checks detector signals for a photo against framing, detail and pose-completeness rules, then
 * turns a validated front and side pair into body measurements. `validate` gathers `CaptureIssue`
 * values and derives coverage and span. `metrics` runs `validate` on both photos first and throws
 * if either fails, so its later pose indexing relies on that check. Scale comes from the given
 * height divided by a stature estimate in normalized units. Horizontal offsets are multiplied by
 * the aspect ratio before scaling, and outputs are clamped to fixed ranges.
 */
package com.sytato.app

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

// Pose landmark indices.
private const val NOSE = 0
private const val LEFT_EAR = 7
private const val RIGHT_EAR = 8
private const val LEFT_SHOULDER = 11
private const val RIGHT_SHOULDER = 12
private const val LEFT_ANKLE = 27
private const val RIGHT_ANKLE = 28

/** Validates capture signals and derives body measurements from landmark geometry. */
internal object NativeVisionMath {
    /**
     * x and y must lie in the normalized 0..1 range, while z only needs to be finite.
     */
    private fun inFrame(point: VisionLandmark?): Boolean =
        point != null &&
            point.x.isFinite() &&
            point.y.isFinite() &&
            point.z.isFinite() &&
            point.x in 0.0..1.0 &&
            point.y in 0.0..1.0

    /**
     * Both visibility and presence must fall between the threshold (0.55 by default) and 1.
     */
    private fun visible(point: VisionLandmark, minimum: Double = 0.55): Boolean =
        inFrame(point) && point.visibility.isFinite() && point.presence.isFinite() &&
            point.visibility in minimum..1.0 && point.presence in minimum..1.0

    /**
     * Detector-supplied issues are kept, so a photo is valid only when neither the detector nor
     * any rule here reported a problem; duplicates are removed on return.
     */
    fun validate(angle: String, signals: VisionSignals): PhotoValidation {
        val issues = signals.issues.toMutableList()
        if (signals.personCount > 1 || signals.faceCount > 1) issues += CaptureIssue.ONE_PERSON_ONLY
        if (!signals.aspectRatio.isFinite() || signals.aspectRatio !in 0.1..10.0) issues += CaptureIssue.INVALID_GEOMETRY
        if (!signals.quality.isFinite() || signals.quality < 0.40) issues += CaptureIssue.LOW_DETAIL

        val face = signals.face
        val faceOk = face != null && face.isNotEmpty() && face.all(::inFrame)
        if (angle == "front" && !faceOk) issues += CaptureIssue.FACE_REQUIRED

        val pose = signals.pose
        // A pose with 28 or fewer entries has no ankle indices, so the result has zero coverage
        // and span plus `NO_PERSON`.
        if (pose == null || pose.size <= RIGHT_ANKLE) {
            return PhotoValidation(angle, false, 0.0, 0.0, faceOk, false, 0, 0, (issues + CaptureIssue.NO_PERSON).distinct())
        }

        val riskyVisibleJoints = listOf(NOSE, LEFT_EAR, RIGHT_EAR, LEFT_SHOULDER, RIGHT_SHOULDER, LEFT_ANKLE, RIGHT_ANKLE)
        // Flags only joints the model rates as likely visible whose coordinates still fall outside
        // the frame.
        if (riskyVisibleJoints.any { pose[it].visibility >= 0.55 && !inFrame(pose[it]) }) {
            issues += CaptureIssue.OUTSIDE_FRAME
        }

        val head = listOf(pose[NOSE], pose[LEFT_EAR], pose[RIGHT_EAR]).filter { visible(it) }
        val shoulders = listOf(pose[LEFT_SHOULDER], pose[RIGHT_SHOULDER]).filter { visible(it) }
        val ankles = listOf(pose[LEFT_ANKLE], pose[RIGHT_ANKLE]).filter { visible(it) }
        // The head counts at most once, so the maximum is 5; for example, a visible nose and one
        // ear, two shoulders and one ankle give 1+2+1=4, so coverage is 0.8.
        val keyPoints = (head.size.coerceAtMost(1) + shoulders.size + ankles.size).toDouble()
        val coverage = keyPoints / 5.0
        // This is the vertical extent from the highest visible head point to the lowest visible
        // ankle, with negative values clamped to 0.
        val span = ((ankles.maxOfOrNull { it.y } ?: 0.0) - (head.minOfOrNull { it.y } ?: 0.0)).coerceAtLeast(0.0)
        val shouldersOk = if (angle == "front") shoulders.size == 2 else shoulders.isNotEmpty()

        // Coverage and visibility prevent accidentally scaling from an incomplete body.
        if (!visible(pose[NOSE]) || !shouldersOk || ankles.isEmpty() || coverage < (if (angle == "front") 0.80 else 0.60) || span < 0.32) {
            issues += CaptureIssue.POSE_INCOMPLETE
        }
        return PhotoValidation(angle, issues.isEmpty(), coverage, span, faceOk, head.isNotEmpty(), shoulders.size, ankles.size, issues.distinct())
    }

    @Throws(InvalidPersonPhotosException::class)
    fun metrics(front: VisionSignals, side: VisionSignals, heightCm: Double): ScanMetrics {
        // An out-of-range height fails here with `IllegalArgumentException`, before any photo is
        // checked.
        require(heightCm.isFinite() && heightCm in 120.0..230.0) { "Invalid height for photo scaling" }
        val validations = listOf(validate("front", front), validate("side", side))
        val invalid = validations.filterNot { it.valid }.map { it.angle }
        if (invalid.isNotEmpty()) throw InvalidPersonPhotosException(invalid, validations)

        val fp = requireNotNull(front.pose)
        val sp = requireNotNull(side.pose)
        // Only visible ankles are averaged; a passed validation guarantees at least one.
        val fFloor = visibleMidpoint(fp[LEFT_ANKLE], fp[RIGHT_ANKLE])
        val sFloor = visibleMidpoint(sp[LEFT_ANKLE], sp[RIGHT_ANKLE])

        // The nose-to-ankle span is taken as this fraction of the full stature.
        val noseToAnkleFraction = 0.91
        // Example: nose y 0.10 and floor y 0.90 give 0.80/0.91≈0.879. The 0.25 floor keeps the
        // scale from growing without bound.
        val frontStature = maxOf(0.25, abs(fFloor.y - fp[NOSE].y) / noseToAnkleFraction)
        val sideStature = maxOf(0.25, abs(sFloor.y - sp[NOSE].y) / noseToAnkleFraction)
        // A height of 175 cm gives 1750/0.879≈1991 mm per normalized unit.
        val frontScale = heightCm * 10.0 / frontStature
        val sideScale = heightCm * 10.0 / sideStature

        val frontShoulderA = fp[LEFT_SHOULDER]
        val frontShoulderB = fp[RIGHT_SHOULDER]
        val shoulderMm = distance(frontShoulderA, frontShoulderB, front.aspectRatio) * frontScale
        // The neck top is the ear midpoint when both ears are visible, otherwise the nose.
        val neckLengthMm = distance(if (visible(fp[LEFT_EAR]) && visible(fp[RIGHT_EAR])) midpoint(fp[LEFT_EAR], fp[RIGHT_EAR]) else fp[NOSE], midpoint(frontShoulderA, frontShoulderB), front.aspectRatio) * frontScale

        // Face extents give the head width (front photo) and depth (side photo).
        val frontFace = bounds(front.face)
        val sideFace = bounds(side.face)
        // The face box width and depth are multiplied by 1.12 and 1.24 to give the head width and
        // depth in millimetres.
        val headWidth = frontFace?.let { it.first * front.aspectRatio * frontScale * 1.12 }
        val headDepth = sideFace?.let { it.first * side.aspectRatio * sideScale * 1.24 }
        // Ramanujan's ellipse-perimeter approximation is divided by 10 to give centimetres.
        // Example: width 150 and depth 190 give semi-axes 75 and 95, so π·(510−√115200)≈536 mm,
        // about 53.6 cm.
        val head = if (headWidth != null && headDepth != null && headWidth > 110.0 && headDepth > 130.0) {
            val major = headWidth / 2.0
            val minor = headDepth / 2.0
            (PI * (3.0 * (major + minor) - sqrt((3.0 * major + minor) * (major + 3.0 * minor))) / 10.0).coerceIn(48.0, 68.0)
        } else null

        // When both points are visible, the one with the smaller x is used.
        val sideNeckX = closestVisible(sp[LEFT_EAR], sp[RIGHT_EAR], sp[NOSE]).x
        val sideShoulderX = closestVisible(sp[LEFT_SHOULDER], sp[RIGHT_SHOULDER], sp[RIGHT_SHOULDER]).x
        // The result is positive when the side neck point lies at a larger x than the shoulder.
        val postureForwardMm = (sideNeckX - sideShoulderX) * side.aspectRatio * sideScale
        val shoulderHeight = abs(frontShoulderB.y - frontShoulderA.y)
        // Because `abs` is applied to both sides, the angle falls in 0..90 degrees before it is
        // clamped to 35.
        val shoulderTilt = atan2(shoulderHeight, abs(frontShoulderB.x - frontShoulderA.x) * front.aspectRatio) * 180.0 / PI

        val warnings = (front.warnings + side.warnings).toMutableList()
        // Since the front photo needs 0.80 coverage to pass, this warning can only be triggered by
        // side coverage between 0.60 and 0.80.
        if (validations[0].coverage < 0.80 || validations[1].coverage < 0.80) {
            warnings += Lang.t("Keep the full body, including both ankles, inside the guide.", "Mantén el cuerpo completo, incluidos ambos tobillos, dentro de la guía.")
        }
        if (head == null) warnings += Lang.t("Head circumference could not be estimated from these images.", "La circunferencia de la cabeza no se pudo estimar a partir de estas imágenes.")
        // The weights total 1.0 but the result is capped at 0.92. Example: qualities 0.8 and 0.8,
        // coverages 1.0 and 0.8, and a head estimate give 0.16+0.16+0.25+0.20+0.10=0.87.
        val confidence = (front.quality * 0.20 + side.quality * 0.20 + validations[0].coverage * 0.25 + validations[1].coverage * 0.25 + if (head != null) 0.10 else 0.0).coerceIn(0.0, 0.92)

        // Width and depth are clamped only on output; the circumference was computed from the
        // unclamped values.
        return ScanMetrics(
            confidence = confidence,
            frontQuality = front.quality,
            sideQuality = side.quality,
            shoulderMm = shoulderMm.coerceIn(250.0, 650.0),
            neckLengthMm = neckLengthMm.coerceIn(45.0, 190.0),
            headCircumferenceCm = head,
            headWidthMm = headWidth?.coerceIn(120.0, 210.0),
            headDepthMm = headDepth?.coerceIn(140.0, 250.0),
            postureForwardMm = postureForwardMm.coerceIn(-80.0, 130.0),
            shoulderTiltDegrees = shoulderTilt.coerceIn(0.0, 35.0),
            visibleWarnings = warnings.distinct()
        )
    }

    private fun midpoint(a: VisionLandmark, b: VisionLandmark) = VisionLandmark((a.x + b.x) / 2.0, (a.y + b.y) / 2.0)
    /**
     * The average is taken over the visible points only, so callers rely on validation having
     * confirmed at least one visible ankle.
     */
    private fun visibleMidpoint(a: VisionLandmark, b: VisionLandmark): VisionLandmark {
        val points = listOf(a, b).filter { visible(it) }
        return VisionLandmark(points.map { it.x }.average(), points.map { it.y }.average())
    }
    private fun distance(a: VisionLandmark, b: VisionLandmark, aspect: Double): Double =
        hypot((a.x - b.x) * aspect, a.y - b.y)
    /**
     * Returns the x extent and y extent of the points, or null when the list is absent, empty, or
     * has any point outside the frame.
     */
    private fun bounds(points: List<VisionLandmark>?): Pair<Double, Double>? {
        if (points.isNullOrEmpty() || !points.all(::inFrame)) return null
        return Pair(points.maxOf { it.x } - points.minOf { it.x }, points.maxOf { it.y } - points.minOf { it.y })
    }
    private fun closestVisible(a: VisionLandmark, b: VisionLandmark, fallback: VisionLandmark) =
        when {
            visible(a) && visible(b) -> if (a.x < b.x) a else b
            visible(a) -> a
            visible(b) -> b
            else -> fallback
        }
}
