// Part of the stand-in for MediaPipe Tasks Vision (see PoseLandmarker.kt): an image that wraps a
// Bitmap.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
