// Part of the stand-in for MediaPipe Tasks Vision (see PoseLandmarker.kt): one landmark in
// coordinates normalized to the image's width and height.
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark(
    private val x: Float,
    private val y: Float,
    private val z: Float,
    private val visibility: Float,
    private val presence: Float
) {
    fun x() = x
    fun y() = y
    fun z() = z
    fun visibility(): Optional<Float> = Optional.of(visibility)
    fun presence(): Optional<Float> = Optional.of(presence)
}
