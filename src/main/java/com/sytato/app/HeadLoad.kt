/*
 * Holds an estimated head weight range in kilograms, its midpoint and explanation.
 */
package com.sytato.app

data class HeadLoad(
    val minimumKg: Double,
    val maximumKg: Double,
    val midpointKg: Double,
    val explanation: String
)
