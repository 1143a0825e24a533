/*
 * Basic body data; only height and age band have defaults.
 */
package com.sytato.app

data class BasicProfile(
    val heightCm: Double = 170.0,
    val weightKg: Double? = null,
    val headCircumferenceCm: Double? = null,
    val ageBand: String = "30-44"
)
