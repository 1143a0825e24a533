package com.sytato.app.start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Reads and drives an activity's screen the way a user sees it; shared by the start and the tests. */
object Screen {
    fun views(activity: Activity): List<View> {
        val found = mutableListOf<View>()
        fun walk(view: View) {
            found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    /** Each text on screen, a line each: buttons in brackets, check boxes as [x] or [ ], fields as <hint: value>. */
    fun lines(activity: Activity): List<String> = views(activity).filterIsInstance<TextView>().map {
        when (it) {
            is EditText -> "<${it.hint}: ${it.text}>"
            is CompoundButton -> (if (it.isChecked) "[x] " else "[ ] ") + it.text
            is Button -> "[${it.text}]"
            else -> it.text.toString()
        }
    }

    fun click(activity: Activity, label: String) {
        settle()
        val button = views(activity).filterIsInstance<TextView>().firstOrNull { it.text.toString() == label && it.isClickable }
            ?: throw AssertionError("No button \"$label\" in:\n" + lines(activity).joinToString("\n"))
        button.performClick()
        settle()
    }

    fun type(activity: Activity, hint: String, value: String) {
        views(activity).filterIsInstance<EditText>().first { it.hint.toString() == hint }.setText(value)
    }

    /** Runs what the main thread has queued, until the condition holds (work on other threads posts back). */
    fun settle(condition: () -> Boolean = { true }) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("Timed out waiting for the screen")
    }
}
