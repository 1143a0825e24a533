/*
 * Computes frame statistics for CaptureFrameQuality from row-major ARGB pixels. The first pass
 * turns each pixel into Rec. 709 luma, sums it by left and right half, and counts dark, bright and
 * clipped-channel pixels. The second pass walks the luma grid to sum the variance and the
 * differences to each right and lower neighbour.
 */
package com.sytato.app

import kotlin.math.abs
import kotlin.math.round
import kotlin.math.sqrt

object CaptureQualityMath {
    fun measure(argb: IntArray, width: Int, height: Int): CaptureFrameQuality {
        // Needs at least 2×2 pixels and an array exactly width×height long, compared as Long so
        // the product cannot overflow. The 2×2 minimum keeps gradientCount, leftCount and
        // rightCount above zero for the divisions.
        require(width >= 2 && height >= 2 && width.toLong() * height == argb.size.toLong())
        var luma = 0.0
        var left = 0.0
        var right = 0.0
        var leftCount = 0
        var rightCount = 0
        var dark = 0
        var high = 0
        var clipped = 0
        val values = FloatArray(argb.size)
        val normalized = DoubleArray(argb.size)
        for ((index, pixel) in argb.withIndex()) {
            val r = (pixel ushr 16) and 0xff
            val g = (pixel ushr 8) and 0xff
            val b = pixel and 0xff
            // Rec. 709 luma
            val y = 0.2126 * r + 0.7152 * g + 0.0722 * b
            values[index] = y.toFloat()
            normalized[index] = y / 255.0
            luma += y
            // Columns below width/2.0 count as left, so with a width of 5, columns 0–2 are left
            // and columns 3–4 are right.
            if (index % width < width / 2.0) {
                left += y; leftCount++
            } else {
                right += y; rightCount++
            }
            if (y < 18.0) dark++
            if (y > 238.0) high++
            if (r <= 3 || r >= 252) clipped++
            if (g <= 3 || g >= 252) clipped++
            if (b <= 3 || b >= 252) clipped++
        }
        val mean = normalized.average()
        var variance = 0.0
        var localDifference = 0.0
        var gradientCount = 0
        var spatialDifference = 0.0
        for (y in 0 until height) {
            for (x in 0 until width) {
                val index = y * width + x
                val value = normalized[index]
                variance += (value - mean) * (value - mean)
                if (x + 1 < width) {
                    // Sharpness uses the differences on the 0–255 luma scale, while
                    // spatialDifference uses the same differences scaled to 0–1.
                    localDifference += abs(values[index].toDouble() - values[index + 1])
                    spatialDifference += abs(normalized[index] - normalized[index + 1])
                    gradientCount++
                }
                if (y + 1 < height) {
                    localDifference += abs(values[index].toDouble() - values[index + width])
                    spatialDifference += abs(normalized[index] - normalized[index + width])
                    gradientCount++
                }
            }
        }
        return CaptureFrameQuality(
            brightness = luma / argb.size,
            sharpness = localDifference / gradientCount,
            darkFraction = dark.toDouble() / argb.size,
            highlightFraction = high.toDouble() / argb.size,
            lightingAsymmetry = abs((left / leftCount) - (right / rightCount)),
            contrast = round6(sqrt(variance / argb.size)),
            clippedChannelFraction = round6(clipped.toDouble() / (argb.size * 3)),
            spatialDifference = round6(spatialDifference / gradientCount)
        )
    }

    // Rounds to six decimal places
    private fun round6(value: Double): Double = round(value * 1_000_000.0) / 1_000_000.0
}
