/*
 * Holds eight yes-or-no symptom flags.
 */
package com.sytato.app

/**
 * Every flag defaults to false, so a caller names only the flags that apply, and a no-argument
 * instance has all eight unset.
 */
data class RedFlags(
    val recentSignificantTrauma: Boolean = false,
    val newNumbnessOrTingling: Boolean = false,
    val newWeakness: Boolean = false,
    val balanceOrWalkingDifficulty: Boolean = false,
    val bowelOrBladderChange: Boolean = false,
    val feverWithSpinePain: Boolean = false,
    val troubleBreathingOrSwallowing: Boolean = false,
    val rapidlyWorseningSeverePain: Boolean = false
)
