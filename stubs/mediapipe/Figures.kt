// Part of the stand-in for MediaPipe Tasks Vision (see PoseLandmarker.kt): finds the figures that
// stand out from a plain background and places landmarks from their outline.
package com.sytato.stubs.vision

import android.graphics.Bitmap
import kotlin.math.abs

/** One figure found in an image, in pixels: each landmark is x, y, visibility. */
class Figure(val pose: List<Triple<Double, Double, Double>>, val face: List<Pair<Double, Double>>?)

object Figures {
    fun find(bitmap: Bitmap): List<Figure> {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        // The background is the median colour of the border pixels.
        val border = (0 until w).flatMap { listOf(pixels[it], pixels[(h - 1) * w + it]) } +
            (0 until h).flatMap { listOf(pixels[it * w], pixels[it * w + w - 1]) }
        val background = IntArray(3) { channel -> border.map { (it shr (16 - 8 * channel)) and 0xff }.sorted()[border.size / 2] }
        val mask = BooleanArray(pixels.size) { i ->
            (0 until 3).sumOf { abs(((pixels[i] shr (16 - 8 * it)) and 0xff) - background[it]) } > 60
        }
        val label = IntArray(pixels.size)
        val figures = mutableListOf<Figure>()
        for (start in pixels.indices) {
            if (!mask[start] || label[start] != 0) continue
            val members = component(start, mask, label, w, start + 1)
            val ys = members.map { it / w }
            // Specks and low shapes are not figures.
            if (members.size >= pixels.size / 200 && ys.max() - ys.min() >= h / 5) figures += describe(members, w)
        }
        return figures
    }

    private fun component(start: Int, mask: BooleanArray, label: IntArray, w: Int, id: Int): List<Int> {
        val members = mutableListOf(start)
        label[start] = id
        var next = 0
        while (next < members.size) {
            val i = members[next++]
            for (n in intArrayOf(i - w, i + w, if (i % w > 0) i - 1 else -1, if (i % w < w - 1) i + 1 else -1)) {
                if (n in mask.indices && mask[n] && label[n] == 0) {
                    label[n] = id
                    members += n
                }
            }
        }
        return members
    }

    private fun describe(members: List<Int>, w: Int): Figure {
        val rows = members.groupBy { it / w }.mapValues { (_, row) -> row.map { it % w }.sorted() }
        val top = rows.keys.min()
        val bottom = rows.keys.max()
        val height = bottom - top + 1
        fun width(y: Int) = rows[y]?.let { it.last() - it.first() + 1 } ?: 0
        fun center(y: Int) = rows[y]?.let { (it.first() + it.last()) / 2.0 } ?: 0.0
        // The head is the top part down to the narrowest row (the neck) before the body widens again.
        val headRows = top..(top + height / 8)
        val widest = headRows.maxByOrNull(::width) ?: top
        val neck = (widest..(top + height / 5)).minByOrNull(::width) ?: widest
        val hasHead = width(neck) < width(widest) * 0.85
        val shoulderRow = if (hasHead) ((neck + 1)..bottom).firstOrNull { width(it) >= width(widest) } else null
        val headLeft = (top..neck).minOf { rows[it]?.first() ?: Int.MAX_VALUE }.toDouble()
        val headRight = (top..neck).maxOf { rows[it]?.last() ?: Int.MIN_VALUE }.toDouble()
        val noseY = top + (neck - top) * 0.55
        val hidden = Triple(center((top + bottom) / 2), (top + bottom) / 2.0, 0.0)
        val pose = MutableList(33) { hidden }
        if (hasHead) {
            pose[NOSE] = Triple((headLeft + headRight) / 2.0, noseY, 0.95)
            pose[LEFT_EAR] = Triple(headRight, noseY, 0.9)
            pose[RIGHT_EAR] = Triple(headLeft, noseY, 0.9)
        }
        if (shoulderRow != null) {
            val y = minOf(bottom, shoulderRow + height / 50)
            val span = rows.getValue(y)
            val inset = (span.last() - span.first()) * 0.12
            // The person faces the camera, so the left shoulder is on the image's right.
            pose[LEFT_SHOULDER] = Triple(span.last() - inset, y.toDouble(), 0.95)
            pose[RIGHT_SHOULDER] = Triple(span.first() + inset, y.toDouble(), 0.95)
        }
        // Ankles: the two widest runs of the row just above the lowest one, or the quarters of one run.
        val ankleY = bottom - height / 50
        val runs = runs(rows[ankleY].orEmpty()).sortedByDescending { it.last - it.first }.take(2).sortedBy { it.first }
        val ankles = if (runs.size == 2) runs.map { (it.first + it.last) / 2.0 } else runs.flatMap {
            listOf(it.first + (it.last - it.first) * 0.25, it.first + (it.last - it.first) * 0.75)
        }
        if (ankles.size == 2) {
            pose[LEFT_ANKLE] = Triple(ankles[1], ankleY.toDouble(), 0.95)
            pose[RIGHT_ANKLE] = Triple(ankles[0], ankleY.toDouble(), 0.95)
        }
        val face = if (!hasHead) null else listOf(top, (top + neck) / 2, neck).flatMap { y ->
            rows[y].orEmpty().let { listOf(it.first().toDouble() to y.toDouble(), it.last().toDouble() to y.toDouble()) }
        }
        return Figure(pose, face)
    }

    private fun runs(xs: List<Int>): List<IntRange> {
        if (xs.isEmpty()) return emptyList()
        val runs = mutableListOf<IntRange>()
        var start = xs.first()
        for (i in 1..xs.size) {
            if (i == xs.size || xs[i] != xs[i - 1] + 1) {
                runs += start..xs[i - 1]
                if (i < xs.size) start = xs[i]
            }
        }
        return runs
    }

    private const val NOSE = 0
    private const val LEFT_EAR = 7
    private const val RIGHT_EAR = 8
    private const val LEFT_SHOULDER = 11
    private const val RIGHT_SHOULDER = 12
    private const val LEFT_ANKLE = 27
    private const val RIGHT_ANKLE = 28
}
