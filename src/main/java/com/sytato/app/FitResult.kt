/*
 * Bundles one fit outcome: blocked flag, safety level and message, head load, targets and pillow
 * matches.
 */
package com.sytato.app

data class FitResult(
    val blocked: Boolean,
    val safetyLevel: String = "routine",
    val safetyMessage: String? = null,
    val headLoad: HeadLoad,
    val targets: List<SupportTarget>,
    val recommendations: List<PillowMatch>
)
