/*
 * Holds one point's coordinates, defaulting to zero depth and full visibility and presence.
 */
package com.sytato.app

internal data class VisionLandmark(
    val x: Double,
    val y: Double,
    val z: Double = 0.0,
    val visibility: Double = 1.0,
    val presence: Double = 1.0,
)
