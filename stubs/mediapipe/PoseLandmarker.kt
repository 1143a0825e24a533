// Stand-in for MediaPipe Tasks Vision's PoseLandmarker, which no registry here serves with its
// model files. It loads no model: it finds the figures that stand out from a plain background in
// the photo's own pixels (com.sytato.stubs.vision.Figures) and gives 33 landmarks for each, those
// it could not place with visibility 0.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.sytato.stubs.vision.Figures

class PoseLandmarker private constructor() {
    fun detect(image: MPImage): PoseLandmarkerResult {
        val bitmap = image.bitmap
        return PoseLandmarkerResult(Figures.find(bitmap).map { figure ->
            figure.pose.map { (x, y, visibility) ->
                NormalizedLandmark((x / bitmap.width).toFloat(), (y / bitmap.height).toFloat(), 0f, visibility.toFloat(), visibility.toFloat())
            }
        })
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun createFromFile(context: Context, modelPath: String) = PoseLandmarker()
    }
}

class PoseLandmarkerResult(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks() = landmarks
}
