/*
 * Per-photo check result, holding the verdict, coverage and span, visible landmark counts and any
 * issues found.
 */
package com.sytato.app

data class PhotoValidation(
    val angle: String,
    val valid: Boolean,
    val coverage: Double,
    val bodySpan: Double,
    val hasFace: Boolean,
    val hasHead: Boolean,
    val visibleShoulders: Int,
    val visibleAnkles: Int,
    val issues: List<CaptureIssue> = emptyList()
)
