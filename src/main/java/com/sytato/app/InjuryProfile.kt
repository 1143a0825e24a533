/*
 * Describes an injury's region, status, professional evaluation and red flags; defaults mean none.
 */
package com.sytato.app

data class InjuryProfile(
    val region: String = "none",
    val status: String = "none",
    val evaluatedByProfessional: Boolean = false,
    val redFlags: RedFlags = RedFlags()
)
