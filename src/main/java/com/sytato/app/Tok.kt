/*
 * Holds named ARGB colors as Int constants. Hex literals above 0x7FFFFFFF are typed Long in
 * Kotlin, so toInt() wraps them into the signed Int that Android color APIs take.
 */
package com.sytato.app

internal object Tok {
    const val NAVY_TOP: Int  = 0xFF081A3D.toInt()
    const val LIGHT: Int     = 0xFF9EC9FF.toInt()
    const val TRACK: Int     = 0xFF203850.toInt()
    const val GROUND: Int    = 0xFF020814.toInt()
    const val PANEL_A: Int   = 0xB80F234A.toInt()
    const val PANEL_B: Int   = 0xE0061126.toInt()
    /**
     * Its alpha byte is below 0x80, so the literal already fits in Int and needs no toInt().
     */
    const val PANEL_EDGE: Int = 0x2E4C9AFF
    const val MUTED: Int     = 0xFFA9B9D8.toInt()
    const val DIM: Int       = 0xFF7F90B3.toInt()
    const val SILVER_MID: Int = 0xFFE7EDF8.toInt()
    const val SILVER_LOW: Int = 0xFFAEBDD4.toInt()
    const val SILVER_TOP: Int = 0xFFFFFFFF.toInt()
    const val STRIP_TOP: Int   = 0xFF0A192B.toInt()
    const val STRIP_BOTTOM: Int = 0xFF040C18.toInt()
    const val STRIP_LINE: Int  = 0xFF2E526C.toInt()
}
