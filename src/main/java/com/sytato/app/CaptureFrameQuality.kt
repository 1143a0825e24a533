package com.sytato.app

import kotlin.math.abs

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

    /**
     * 0 to 1: detail, deep shadow or highlight area and side-to-side lighting, scaled down by poor
     * exposure, so a very dark or very bright photo falls below the 0.40 that NativeVisionMath
     * requires.
     */
    fun quality(): Double {
        val exposure = 1.0 - ((abs(brightness - 128.0) - 60.0) / 68.0).coerceIn(0.0, 1.0)
        val detail = (sharpness / 3.0).coerceIn(0.0, 1.0)
        val clipping = 1.0 - ((darkFraction + highlightFraction) * 2.0).coerceIn(0.0, 1.0)
        val evenness = 1.0 - (lightingAsymmetry / 60.0).coerceIn(0.0, 1.0)
        return exposure * (detail * 0.4 + clipping * 0.3 + evenness * 0.3)
    }

    /** What the user can fix in a photo that is not blocked. */
    fun warnings(): List<String> = buildList {
        if (brightness < 68.0) add(Lang.t("The photo is dark; add light.", "La foto está oscura; agrega luz."))
        if (brightness > 188.0) add(Lang.t("The photo is very bright; avoid direct light.", "La foto está muy clara; evita la luz directa."))
        if (sharpness < 0.75) add(Lang.t("The photo looks blurred; hold the phone steady.", "La foto se ve borrosa; sostén el teléfono firme."))
        if (darkFraction + highlightFraction > 0.25) add(Lang.t("Large areas are in deep shadow or washed out.", "Hay zonas grandes en sombra profunda o sobreexpuestas."))
        if (lightingAsymmetry > 30.0) add(Lang.t("Light falls unevenly from one side.", "La luz cae de forma desigual desde un lado."))
    }
}
