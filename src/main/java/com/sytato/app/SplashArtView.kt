/*
 * Draws one bitmap, decoded once from a drawable resource, scaled evenly to fit inside the view
 * and centered, with a content description for accessibility. Each onDraw rebuilds one reused
 * Matrix from the current view size, so the fit follows any resize.
 */
package com.sytato.app

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import kotlin.math.min

internal class SplashArtView(context: Context) : View(context) {

    private val artwork = BitmapFactory.decodeResource(resources, R.drawable.asl_rbroker_splash)
    private val artworkMatrix = Matrix()
    private val artworkPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        contentDescription = context.getString(R.string.asl_splash_description)
    }

    override fun onDraw(canvas: Canvas) {
        val targetW = width.toFloat()
        val targetH = height.toFloat()
        // Before layout, or with zero size, nothing is drawn.
        if (targetW <= 0f || targetH <= 0f) return

        // Scale the artwork to fit inside the view and center it.
        val scale = min(targetW / artwork.width, targetH / artwork.height)
        val drawnW = artwork.width * scale
        val drawnH = artwork.height * scale
        // For a 1080x1920 view and 540x540 artwork, scale is min(2, 3.56) = 2, drawn size is
        // 1080x1080, so x = 0 and y = 420.
        val x = (targetW - drawnW) / 2f
        val y = (targetH - drawnH) / 2f

        // The matrix is shared across draws, so without reset the scale and translation would
        // stack on each frame.
        artworkMatrix.reset()
        artworkMatrix.postScale(scale, scale)
        artworkMatrix.postTranslate(x, y)
        canvas.drawBitmap(artwork, artworkMatrix, artworkPaint)
    }
}
