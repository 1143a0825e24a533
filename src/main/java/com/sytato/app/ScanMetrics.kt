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
    val neckLengthMm: Double,
    val headCircumferenceCm: Double?,
    val headWidthMm: Double?,
    val headDepthMm: Double?,
    val postureForwardMm: Double,
    val shoulderTiltDegrees: Double,
    val visibleWarnings: List<String>
)
