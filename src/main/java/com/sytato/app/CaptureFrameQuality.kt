package com.sytato.app

data class CaptureFrameQuality(
    val brightness: Double,
    val sharpness: Double,
    val darkFraction: Double,
    val highlightFraction: Double,
    val lightingAsymmetry: Double,
    val contrast: Double,
    val clippedChannelFraction: Double,
    val spatialDifference: Double
) {
    /**
     * Only contrast, clipping and noise block a capture. An empty list means none of these limits
     * was crossed.
     */
    fun blockingIssues(): List<CaptureIssue> = buildList {
        if (contrast < 0.015) add(CaptureIssue.LOW_DETAIL)
        if (clippedChannelFraction > 0.75) add(CaptureIssue.CLIPPED_LIGHTING)
        if (spatialDifference > 0.24) add(CaptureIssue.EXCESSIVE_NOISE)
    }
}
