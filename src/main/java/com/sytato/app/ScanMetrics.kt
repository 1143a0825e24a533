package com.sytato.app

/**
 * Body measurements derived from the front and side photos; head values stay null when the face
 * extents were unusable.
 */
data class ScanMetrics(
    val confidence: Double,
    val frontQuality: Double,
    val sideQuality: Double,
    val shoulderMm: Double,
    val torsoMm: Double,
    val headCircumferenceCm: Double?,
    val neckCircumferenceCm: Double?,
    val spineCautionCm: Double?,
    val postureForwardMm: Double,
    val shoulderTiltDegrees: Double,
    val visibleWarnings: List<String>
)
