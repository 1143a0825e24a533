/*
 * Bundles optional pose and face landmark lists with a quality score, warnings and capture issues.
 */
package com.sytato.app

internal data class VisionSignals(
    val pose: List<VisionLandmark>?,
    val face: List<VisionLandmark>?,
    val quality: Double,
    val warnings: List<String>,
    val aspectRatio: Double = 1.0,
    val personCount: Int = if (pose == null) 0 else 1,
    val faceCount: Int = if (face == null || face.isEmpty()) 0 else 1,
    val issues: List<CaptureIssue> = emptyList(),
)
