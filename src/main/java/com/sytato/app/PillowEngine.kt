/*
 * Turns a fit profile into pillow recommendations. It first estimates a head-load range and a
 * support-height band for each sleeping position, then screens injury red flags. Unless the screen
 * blocks, it scores every catalog entry against the primary position's band. Head load drives the
 * compression model, the bands drive the height score, and the screen decides whether any product
 * is scored at all. At most the six highest scores are returned.
 */
package com.sytato.app

object PillowEngine {
    const val ENGINE_VERSION = "0.2.0-native"

    /**
     * Head load and targets are computed before the safety screen, so a blocked result still
     * reports them; only the product list is withheld.
     */
    fun generate(profile: FitProfile): FitResult {
        val headLoad = estimateHeadLoad(profile.basic, profile.scan)
        val targets = supportTargets(profile)
        val safety = safetyScreen(profile.injury)
        if (safety.first) {
            return FitResult(
                blocked = true,
                safetyLevel = safety.second,
                safetyMessage = safety.third,
                headLoad = headLoad,
                targets = targets,
                recommendations = emptyList(),
            )
        }

        // This cannot miss: supportTargets always adds the primary position to the positions it
        // maps, so a matching target exists whenever supportTargets returned.
        val primaryTarget = targets.first { it.position == profile.sleep.primaryPosition }
        // Products whose material the sleeper avoids are dropped before any scoring.
        val matches = CATALOG.mapNotNull { product ->
            if (profile.sleep.materialAvoidances.contains(product.material)) return@mapNotNull null

            // Share of the published loft that remains under head load
            val materialCompression = when (product.material) {
                "latex" -> 0.84
                "hybrid" -> 0.78
                "memory-foam" -> 0.73
                else -> 0.70
            }
            val firmnessAdjustment = when (product.firmness) {
                "firm" -> 0.05
                "medium-firm" -> 0.025
                "soft" -> -0.05
                else -> 0.0
            }
            val loadAdjustment = ((headLoad.midpointKg - 4.4) * 0.025).coerceIn(-0.04, 0.06)
            // A heavier head lowers the factor because loadAdjustment is subtracted. Example: firm
            // memory foam with a 4.10 kg midpoint gives 0.73 + 0.05 - (-0.0075) = 0.7875. The
            // clamp keeps every factor within 0.52 to 0.92.
            val compressionFactor = (materialCompression + firmnessAdjustment - loadAdjustment).coerceIn(0.52, 0.92)
            // Side sleepers are measured on sideLoft, while back, stomach and any other position
            // use centerLoft. The two lofts differ for just two catalog entries.
            val loft = if (profile.sleep.primaryPosition == "side") product.sideLoft else product.centerLoft
            val compressed = round2(loft * compressionFactor)

            // This is the distance from the band, and zero inside it. Continuing the example, a
            // 4.0 loft compresses to 3.15 against a 3.4 to 5.0 side band, so outside is 0.25.
            val outside = when {
                compressed < primaryTarget.minimum -> primaryTarget.minimum - compressed
                compressed > primaryTarget.maximum -> compressed - primaryTarget.maximum
                else -> 0.0
            }
            // Each unit outside the band costs 32 points, so 0.25 gives 92, and anything beyond
            // about 3.1 scores zero.
            val heightScore = (100.0 - outside * 32.0).coerceIn(0.0, 100.0)
            val positionScore = if (product.positions.contains(profile.sleep.primaryPosition)) 100.0 else 25.0
            val firmnessPreference = when (profile.sleep.primaryPosition) {
                "side" -> setOf("medium-firm", "firm")
                "stomach" -> setOf("soft", "medium")
                else -> setOf("medium", "medium-firm")
            }
            val firmnessScore = if (firmnessPreference.contains(product.firmness)) 100.0 else 55.0
            // Adjustability only matters when the sleeper asks for it, often changes position, or
            // has an injury status other than none or resolved. Otherwise every product gets a
            // flat 85.
            val adjustabilityScore = if (profile.sleep.prefersAdjustable || profile.sleep.oftenChangesPosition || profile.injury.status !in setOf("none", "resolved")) {
                if (product.adjustable) 100.0 else 60.0
            } else {
                85.0
            }
            // Unlike the line above, resolved counts as an injury here, so only a status of none
            // scores 100 regardless of adjustability.
            val injuryScore = if (profile.injury.status == "none") 100.0 else if (product.adjustable) 95.0 else 72.0
            // The score starts at 100 and is clamped before weighting, so the high-cooling bonus
            // only shows when a penalty also applies: 105 - 25 gives 80 instead of 75.
            var temperature = 100.0
            if (profile.sleep.sleepsHot) {
                temperature += when (product.cooling) {
                    "high" -> 5.0
                    "low" -> -35.0
                    else -> 0.0
                }
            }
            // Non-adjustable products lose 25 here when the sleeper prefers adjustable fill. The
            // blend weights below sum to 1.0, and each part is at most 100 and at least 0, so the
            // score stays within 0 to 100.
            if (profile.sleep.prefersAdjustable && !product.adjustable) temperature -= 25.0

            // Weighted blend of the partial scores, rounded half-to-even
            val score = Math.rint(
                heightScore * 0.38 +
                    positionScore * 0.20 +
                    firmnessScore * 0.12 +
                    adjustabilityScore * 0.10 +
                    injuryScore * 0.15 +
                    temperature.coerceIn(0.0, 100.0) * 0.05
                ).toInt()
            if (score <= 0) return@mapNotNull null

            // A reason is added only for a condition that actually held, in a fixed order. Each
            // message is passed to Lang.t in English and Spanish.
            val rationale = mutableListOf<String>()
            if (outside == 0.0) rationale += Lang.t("Compressed height is inside your target range.", "La altura comprimida está dentro de tu rango objetivo.")
            if (product.positions.contains(profile.sleep.primaryPosition)) rationale += Lang.t("The manufacturer lists it for ${positionLabelEn(profile.sleep.primaryPosition)} sleeping.", "El fabricante lo indica para dormir ${positionLabelEs(profile.sleep.primaryPosition)}.")
            if (product.adjustable) rationale += Lang.t("Adjustable fill supports follow-up tuning.", "El relleno ajustable permite afinar el ajuste después.")
            if (profile.sleep.sleepsHot && product.cooling == "high") rationale += Lang.t("Construction is categorized as relatively cooling.", "La construcción se clasifica como relativamente fresca.")
            // Every match carries the same single caution about published dimensions.
            val caveats = listOf(
                Lang.t("Dimensions are manufacturer-published and not independently compression-tested by Pillow Pair.", "Las dimensiones son publicadas por el fabricante y Pillow Pair no las ha probado de forma independiente bajo compresión."),
            )
            // After the matches are built, sortedByDescending is stable, so equal scores keep
            // catalog order before the top six are taken.
            PillowMatch(product, score, compressedLoft = compressed, reasons = rationale, cautions = caveats)
        }.sortedByDescending { it.score }.take(6)

        return FitResult(
            blocked = false,
            safetyMessage = null,
            headLoad = headLoad,
            targets = targets,
            recommendations = matches,
        )
    }

    // Stops the recommendation when red flags or the injury status call for medical evaluation first
    private fun safetyScreen(injury: InjuryProfile): Triple<Boolean, String, String?> {
        // The returned Triple holds the blocked flag, the safety level and the optional message.
        val r = injury.redFlags
        // Urgent flags are checked first, so they win over the prompt-evaluation group when both
        // are present.
        if (
            r.troubleBreathingOrSwallowing ||
            r.bowelOrBladderChange ||
            r.newWeakness ||
            r.balanceOrWalkingDifficulty ||
            r.recentSignificantTrauma ||
            r.rapidlyWorseningSeverePain
        ) {
            return Triple(
                true,
                "urgent",
                Lang.t(
                    "A retail pillow estimate is not appropriate yet. These symptoms can require urgent medical evaluation. Seek urgent care, and call emergency services if there is immediate danger.",
                    "Una estimación de almohada comercial todavía no es apropiada. Estos síntomas pueden requerir evaluación médica urgente. Busca atención urgente y llama a emergencias si hay peligro inmediato.",
                ),
            )
        }
        // Recent or worsening status blocks outright. Post-surgery status blocks only when no
        // professional has evaluated it.
        if (r.newNumbnessOrTingling || r.feverWithSpinePain || injury.status in listOf("recent", "worsening") || (injury.status == "post-surgery" && !injury.evaluatedByProfessional)) {
            return Triple(
                true,
                "prompt-evaluation",
                Lang.t(
                    "A pillow recommendation should wait until these symptoms have been evaluated. Pillow Pair cannot determine whether they come from a pillow, sleeping position, or an underlying condition.",
                    "Una recomendación de almohada debe esperar hasta que estos síntomas hayan sido evaluados. Pillow Pair no puede determinar si provienen de una almohada, de la posición al dormir o de una condición subyacente.",
                ),
            )
        }
        // Routine means the result is not blocked and carries no message.
        return Triple(false, "routine", null)
    }

    /**
     * A hand-entered circumference wins over the scan value. Only values from 48 to 68 cm use the
     * linear estimate; any other value, or none, falls through to the height and weight range.
     */
    private fun estimateHeadLoad(basic: BasicProfile, scan: ScanMetrics?): HeadLoad {
        val circumference = basic.headCircumferenceCm ?: scan?.headCircumferenceCm
        if (circumference != null && circumference in 48.0..68.0) {
            // Example: 57 cm gives a base of 3.6488, so low is 3.1988 and high is 4.9988, stored
            // as 3.20, 5.00 and a midpoint of 4.10. The high clamp's floor keeps the band at least
            // 0.5 wide. Low never exceeds 6.2, so that floor stays below 6.8 and coerceIn never
            // gets an empty range.
            val base = 0.20440 * circumference - 8.00200
            val low = (base - 0.45).coerceIn(2.4, 6.2)
            val high = (base + 1.35).coerceIn(low + 0.5, 6.8)
            val source = if (basic.headCircumferenceCm != null) {
                Lang.t("Estimated from your entered head circumference with a broad uncertainty band.", "Estimado a partir de la circunferencia de cabeza que ingresaste, con una banda amplia de incertidumbre.")
            } else {
                Lang.t("Estimated from photo-derived head geometry with a broad uncertainty band.", "Estimado a partir de la geometría de la cabeza derivada de fotos, con una banda amplia de incertidumbre.")
            }
            return HeadLoad(round2(low), round2(high), round2((low + high) / 2.0), source)
        }
        // A missing weight adds nothing. Example: 90 kg and 180 cm give 0.06 + 0.0333, so the band
        // is 3.09 to 5.79 with a midpoint of 4.44. This band is always 2.7 wide before rounding.
        val weightAdjustment = basic.weightKg?.let { ((it - 75.0) / 250.0).coerceIn(-0.15, 0.25) } ?: 0.0
        val heightAdjustment = ((basic.heightCm - 170.0) / 300.0).coerceIn(-0.12, 0.15)
        val low = 3.0 + weightAdjustment + heightAdjustment
        val high = 5.7 + weightAdjustment + heightAdjustment
        return HeadLoad(
            round2(low),
            round2(high),
            round2((low + high) / 2.0),
            Lang.t("No usable circumference was entered, so the app uses a broad support-load range.", "No se ingresó una circunferencia utilizable, así que la aplicación usa un rango amplio de carga de soporte."),
        )
    }

    private fun supportTargets(profile: FitProfile): List<SupportTarget> {
        val basic = profile.basic
        val sleep = profile.sleep
        // Without a weight, BMI defaults to 24, which zeroes its term in the fallback blend.
        val bmi = basic.weightKg?.let { kg ->
            val meters = basic.heightCm / 100.0
            kg / (meters * meters)
        } ?: 24.0
        // A neck length outside 55 to 180 mm is treated as absent, so the height and BMI blend is
        // used instead.
        val neck = profile.scan?.neckLengthMm?.takeIf { it in 55.0..180.0 }
        // Example without a scan: 180 cm and 81 kg give a BMI of 25, and an adjustment of 0.1222 +
        // 0.0281 = 0.1504.
        val shoulderAdjustment = if (neck != null) {
            ((neck - 90.0) / 45.0).coerceIn(-0.8, 1.3)
        } else {
            (((basic.heightCm - 170.0) / 45.0) * 0.55 + ((bmi - 24.0) / 16.0) * 0.45).coerceIn(-0.8, 1.2)
        }
        val firmnessShift = when (sleep.mattressFirmness) {
            "soft" -> -0.45
            "firm" -> 0.40
            else -> 0.0
        }
        // Side sleeping gets the tallest center and reacts most to shoulder and mattress, while
        // back and stomach scale both down. Continuing the example, a medium mattress gives a side
        // center of 4.2432.
        val sideCenter = (4.15 + shoulderAdjustment * 0.62 + firmnessShift).coerceIn(2.9, 6.4)
        val backCenter = (3.15 + shoulderAdjustment * 0.22 + firmnessShift * 0.45).coerceIn(2.1, 4.7)
        val stomachCenter = (1.85 + shoulderAdjustment * 0.10 + firmnessShift * 0.25).coerceIn(1.1, 2.9)
        val centers = mapOf("side" to sideCenter, "back" to backCenter, "stomach" to stomachCenter)
        // Lower scan confidence widens the target range
        val tolerance = when {
            (profile.scan?.confidence ?: 0.0) >= 0.85 -> 0.45
            (profile.scan?.confidence ?: 0.0) >= 0.68 -> 0.60
            else -> 0.80
        }
        // A missing scan counts as confidence 0, so the widest tolerance of 0.80 applies. distinct
        // drops the primary position when it is already listed.
        val requested = (sleep.positions + sleep.primaryPosition).distinct()
        // centers.getValue throws for any position name other than side, back or stomach.
        return requested.map { position ->
            val center = centers.getValue(position)
            val min = (center - tolerance).coerceIn(1.0, 7.5)
            // Example: a center of 4.2432 with tolerance 0.80 gives 3.4 to 5.0, with a midpoint of
            // 4.2. The min + 0.3 floor keeps the band open when clamping squeezes it. Min tops out
            // at 7.5, so that floor never passes 8.0.
            val max = (center + tolerance).coerceIn(min + 0.3, 8.0)
            SupportTarget(position, round1(min), round1(max), round1((min + max) / 2.0))
        }
    }

    /**
     * Unknown positions pass through unchanged.
     */
    private fun positionLabelEn(position: String) = when (position) {
        "side" -> "side"
        "back" -> "back"
        "stomach" -> "stomach"
        else -> position
    }

    /**
     * Spanish phrasing for the same three positions; unknown values pass through untranslated.
     */
    private fun positionLabelEs(position: String) = when (position) {
        "side" -> "de lado"
        "back" -> "boca arriba"
        "stomach" -> "boca abajo"
        else -> position
    }

    /**
     * Both helpers apply rint to the scaled value, so exact ties go to the even digit.
     */
    private fun round1(value: Double) = Math.rint(value * 10.0) / 10.0
    private fun round2(value: Double) = Math.rint(value * 100.0) / 100.0

    /**
     * Builds a catalog entry from positional arguments; sourceUrl is stored as purchaseUrl.
     */
    private fun product(
        id: String,
        brand: String,
        model: String,
        variant: String,
        material: String,
        firmness: String,
        adjustable: Boolean,
        contoured: Boolean,
        centerLoft: Double,
        sideLoft: Double,
        positions: Set<String>,
        cooling: String,
        sourceUrl: String,
    ) = PillowProduct(
        id = id,
        brand = brand,
        model = model,
        variant = variant,
        material = material,
        firmness = firmness,
        adjustable = adjustable,
        contoured = contoured,
        centerLoft = centerLoft,
        sideLoft = sideLoft,
        positions = positions,
        cooling = cooling,
        purchaseUrl = sourceUrl,
    )

    /**
     * Catalog order only matters for ties in the final sort. Firmness and material strings here
     * match the literals the scoring compares against. The moderate cooling value falls into the
     * else branch and leaves temperature unchanged.
     */
    private val CATALOG = listOf(
        product("tempur-neck-small", "TEMPUR-Pedic", "TEMPUR-Neck", "Small", "memory-foam", "firm", false, true, 3.5, 3.5, setOf("back", "side"), "low", "https://www.tempurpedic.com/shop-pillows/tempur-neck-pillow/"),
        product("tempur-neck-medium", "TEMPUR-Pedic", "TEMPUR-Neck", "Medium", "memory-foam", "firm", false, true, 4.0, 4.0, setOf("back", "side"), "low", "https://www.tempurpedic.com/shop-pillows/tempur-neck-pillow/"),
        product("tempur-neck-large", "TEMPUR-Pedic", "TEMPUR-Neck", "Large", "memory-foam", "firm", false, true, 4.75, 4.75, setOf("back", "side"), "low", "https://www.tempurpedic.com/shop-pillows/tempur-neck-pillow/"),
        product("purple-harmony-low", "Purple", "Harmony", "Low", "hybrid", "medium", false, false, 5.5, 5.5, setOf("stomach", "back"), "high", "https://purple.com/pillows/harmony"),
        product("purple-harmony-medium", "Purple", "Harmony", "Medium", "hybrid", "medium", false, false, 6.5, 6.5, setOf("back", "side"), "high", "https://purple.com/pillows/harmony"),
        product("purple-harmony-tall", "Purple", "Harmony", "Tall", "hybrid", "medium-firm", false, false, 7.5, 7.5, setOf("side"), "high", "https://purple.com/pillows/harmony"),
        product("helix-glaciotex-low", "Helix", "GlacioTex Cooling Memory Foam", "Low Loft", "memory-foam", "medium", false, false, 4.0, 4.0, setOf("stomach", "back"), "high", "https://helixsleep.com/products/glaciotex-cooling-memory-foam-pillow"),
        product("helix-glaciotex-high", "Helix", "GlacioTex Cooling Memory Foam", "High Loft", "memory-foam", "medium-firm", false, false, 5.1, 5.1, setOf("side", "back"), "high", "https://helixsleep.com/products/glaciotex-cooling-memory-foam-pillow"),
        product("helix-talalay-low", "Helix", "Talalay Latex", "Low Loft", "latex", "medium", false, false, 5.75, 5.75, setOf("back", "stomach"), "high", "https://helixsleep.com/products/talalay-latex-pillow"),
        product("helix-talalay-high", "Helix", "Talalay Latex", "High Loft", "latex", "medium-firm", false, false, 7.0, 7.0, setOf("side"), "high", "https://helixsleep.com/products/talalay-latex-pillow"),
        product("pillow-cube-riser-3", "Pillow Cube", "Riser", "3 inch", "memory-foam", "firm", true, false, 3.0, 3.0, setOf("side"), "moderate", "https://www.pillowcube.com/products/side-cube-original"),
        product("pillow-cube-riser-4", "Pillow Cube", "Riser", "4 inch", "memory-foam", "firm", true, false, 4.0, 4.0, setOf("side"), "moderate", "https://www.pillowcube.com/products/side-cube-original"),
        product("pillow-cube-riser-5", "Pillow Cube", "Riser", "5 inch", "memory-foam", "firm", true, false, 5.0, 5.0, setOf("side"), "moderate", "https://www.pillowcube.com/products/side-cube-original"),
        product("dosaze-standard", "Dosaze", "Contoured Orthopedic Pillow", "Standard Height", "memory-foam", "medium-firm", false, true, 3.0, 4.5, setOf("back", "side"), "moderate", "https://dosaze.com/products/dosaze-contoured-orthopedic-pillow-firmness-height"),
        product("dosaze-tall", "Dosaze", "Contoured Orthopedic Pillow", "Tall Height", "memory-foam", "medium-firm", false, true, 4.0, 5.5, setOf("back", "side"), "moderate", "https://dosaze.com/products/dosaze-contoured-orthopedic-pillow-firmness-height"),
        product("avocado-standard", "Avocado", "Talalay Latex Pillow", "Standard Loft", "latex", "medium", false, false, 4.5, 4.5, setOf("back", "stomach"), "high", "https://www.avocadogreenmattress.com/products/talalay-latex-pillow"),
        product("avocado-high", "Avocado", "Talalay Latex Pillow", "High Loft", "latex", "medium-firm", false, false, 5.75, 5.75, setOf("side", "back"), "high", "https://www.avocadogreenmattress.com/products/talalay-latex-pillow"),
        product("saatva-standard", "Saatva", "Saatva Latex Pillow", "Standard Loft", "latex", "medium", false, false, 4.5, 4.5, setOf("back", "stomach"), "high", "https://www.saatva.com/bedding/the-saatva-pillow"),
        product("saatva-high", "Saatva", "Saatva Latex Pillow", "High Loft", "latex", "medium-firm", false, false, 6.5, 6.5, setOf("side", "back"), "high", "https://www.saatva.com/bedding/the-saatva-pillow"),
    )
}
