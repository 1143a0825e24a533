/*
 * Holds the app's fixed RGB colour palette and builds rounded background drawables from it. Each
 * factory call returns a new GradientDrawable, with its corner radius given in dp and converted to
 * pixels using the context's display density.
 */
package com.sytato.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

object AslTheme {
    val BACKGROUND = Color.rgb(4, 9, 20)
    val NAVY = Color.rgb(7, 19, 40)
    val PANEL = Color.rgb(11, 26, 53)
    val PANEL_ALT = Color.rgb(16, 35, 74)
    val ACCENT = Color.rgb(76, 154, 255)
    val ICE = Color.rgb(156, 200, 255)
    val TEXT = Color.rgb(238, 243, 255)
    val MUTED = Color.rgb(169, 185, 216)
    val AMBER = Color.rgb(255, 206, 122)
    val RED = Color.rgb(255, 141, 155)
    val WARNING_SURFACE = Color.rgb(48, 37, 26)

    fun rounded(context: Context, color: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            // 16 dp becomes pixels through the screen density, so a density of 3.0 gives 48 px.
            cornerRadius = 16 * context.resources.displayMetrics.density
        }
    }

    fun primary(context: Context): GradientDrawable {
        // This is a fixed three-stop vertical gradient from white down to grey-blue, and unlike
        // rounded it takes no colour argument.
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.WHITE, Color.rgb(219, 229, 245), Color.rgb(182, 198, 223))
        ).apply {
            cornerRadius = 26 * context.resources.displayMetrics.density
        }
    }
}
