/*
 * Shows the platform's clear icon at the end of the field. A finger lifting within the icon's
 * width of the end padding empties the text and consumes the event.
 */
package com.melteto.pdfexpert.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText with a clear control at its end: a tap on it empties the text.
 */
class ClearEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    init {
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Index 2 is the end drawable set in init; it is null if it has been removed since.
        val clear = compoundDrawablesRelative[2]
        if (event.action == MotionEvent.ACTION_UP && clear != null && event.x >= width - paddingEnd - clear.bounds.width()) {
            setText("")
            return true
        }
        return super.onTouchEvent(event)
    }
}
