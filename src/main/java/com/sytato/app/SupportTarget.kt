package com.sytato.app

/**
 * Compressed pillow height range in inches for one sleeping position.
 */
data class SupportTarget(
    val position: String,
    val minimum: Double,
    val maximum: Double,
    val midpoint: Double
)
