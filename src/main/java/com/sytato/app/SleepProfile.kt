package com.sytato.app

/**
 * Defaults describe a side sleeper on a medium mattress with no material to avoid.
 */
data class SleepProfile(
    val primaryPosition: String = "side",
    val positions: List<String> = emptyList(),
    val mattressFirmness: String = "medium",
    val materialAvoidances: List<String> = emptyList(),
    val prefersAdjustable: Boolean = false,
    val oftenChangesPosition: Boolean = false,
    val sleepsHot: Boolean = false
)
