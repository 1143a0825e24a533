/*
 * Bundles the basic, sleep and injury profiles with an optional scan result.
 */
package com.sytato.app

data class FitProfile(
    val basic: BasicProfile = BasicProfile(),
    val sleep: SleepProfile = SleepProfile(),
    val injury: InjuryProfile = InjuryProfile(),
    val scan: ScanMetrics? = null
)
