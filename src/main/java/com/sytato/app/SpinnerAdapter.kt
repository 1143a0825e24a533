/*
 * Spinner adapter that restyles both the closed view and each dropdown row with the app's text
 * color, panel background, 17sp text and dp padding.
 */
package com.sytato.app

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class SpinnerAdapter(private val activity: MainActivity, values: List<String>) :
    ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values) {
    init { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

    /**
     * Depends on the stock simple_spinner layouts having a TextView root; a layout with another
     * root would make this cast throw.
     */
    private fun styled(view: View): TextView = (view as TextView).apply {
        setTextColor(MainActivity.TEXT)
        setBackgroundColor(AslTheme.PANEL)
        textSize = 17f
        setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12))
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        styled(super.getView(position, convertView, parent))
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        styled(super.getDropDownView(position, convertView, parent))
}
