/*
 * Plain stand-in for the PDF renderer com.joanzapata.pdfview (android-pdfview), which no registry
 * here serves: it takes the calls that DocumentActivity makes and draws nothing.
 */
package com.joanzapata.pdfview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import java.io.File

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun fromFile(file: File?) = Configurator()

    class Configurator {
        fun defaultPage(page: Int) = this
        fun showMinimap(show: Boolean) = this
        fun swipeVertical(vertical: Boolean) = this
        fun enableSwipe(enable: Boolean) = this
        fun load() {}
    }
}
