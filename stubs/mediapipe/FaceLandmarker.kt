// Stand-in for MediaPipe Tasks Vision's FaceLandmarker (see PoseLandmarker.kt): a face is the head
// of a figure found in the photo's pixels, its landmarks points on the head's outline.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.sytato.stubs.vision.Figures

class FaceLandmarker private constructor() {
    fun detect(image: MPImage): FaceLandmarkerResult {
        val bitmap = image.bitmap
        return FaceLandmarkerResult(Figures.find(bitmap).mapNotNull { figure ->
            figure.face?.map { (x, y) ->
                NormalizedLandmark((x / bitmap.width).toFloat(), (y / bitmap.height).toFloat(), 0f, 1f, 1f)
            }
        })
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun createFromFile(context: Context, modelPath: String) = FaceLandmarker()
    }
}

class FaceLandmarkerResult(private val faceLandmarks: List<List<NormalizedLandmark>>) {
    fun faceLandmarks() = faceLandmarks
}
