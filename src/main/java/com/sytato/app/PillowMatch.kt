/*
 * Pairs one pillow product with an integer score, a compressed loft value, and lists of reasons
 * and cautions.
 */
package com.sytato.app

data class PillowMatch(
    val product: PillowProduct,
    val score: Int,
    val compressedLoft: Double,
    val reasons: List<String>,
    val cautions: List<String>
)
