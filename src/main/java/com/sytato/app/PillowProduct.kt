/*
 * Holds one pillow's catalogue data as values: text attributes, adjustable and contoured flags,
 * center and side loft, and supported positions.
 */
package com.sytato.app

data class PillowProduct(
    val id: String,
    val brand: String,
    val model: String,
    val variant: String,
    val material: String,
    val firmness: String,
    val adjustable: Boolean,
    val contoured: Boolean,
    val centerLoft: Double,
    val sideLoft: Double,
    val positions: Set<String>,
    val cooling: String,
    val purchaseUrl: String
)
