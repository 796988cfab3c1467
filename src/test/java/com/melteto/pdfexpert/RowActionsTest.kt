/*
 * Opens the reader with two PDFs and works every action of the first row. Tapping the body opens
 * DocumentActivity. The more menu's rename, share and delete then act on the file on disk and on
 * the fragment's fileList. row and option click a view in the first row or in optionPop. Each
 * idles the main looper afterwards so that dialogs, toasts and list refreshes exist before the
 * asserts.
 */
package com.melteto.pdfexpert

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.melteto.pdfexpert.activity.DocumentActivity
import com.melteto.pdfexpert.activity.MainActivity
import com.melteto.pdfexpert.fragment.ReaderFragment
import com.melteto.pdfexpert.utils.PATH_FILE_READER
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Alone in its class: a share's FileProvider root is fixed by the first test of a process. */
@RunWith(RobolectricTestRunner::class)
class RowActionsTest {
    @After
    fun tearDown() {
        MainActivity.purchased = false
    }

    @Test
    fun rowOpensRenamesSharesAndDeletes() {
        val file = pdf(File(PATH_FILE_READER + "report.pdf"), "text")
        // taken.pdf gets an old timestamp so that report.pdf sorts first and is row 0. Its name is
        // also the clash for the second rename attempt.
        pdf(File(PATH_FILE_READER + "taken.pdf"), "other").setLastModified(1_000)
        MainActivity.purchased = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reader = main.shown(R.id.fragment_host) as ReaderFragment
        val list = main.findViewById<RecyclerView>(R.id.rv_reader_pdf)
        // Position 0 is always the newest file, because the list is sorted by modification time,
        // newest first.
        fun row(id: Int) = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(id).performClick().also { idle() }
        fun option(id: Int) {
            row(R.id.iv_more)
            reader.optionPop.contentView.findViewById<View>(id).performClick()
            idle()
        }

        row(R.id.ll_body)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(DocumentActivity::class.java.name, open.component!!.className)
        assertEquals(file, open.getSerializableExtra("file"))

        // Each rejected input leaves report.pdf in place and only shows a toast. The dialog is
        // pre-filled with the name without ".pdf", and "taken" clashes with taken.pdf, so the
        // clash check compares base names.
        for ((input, toast) in listOf("" to "The file name cannot be empty", "taken" to "A file with the same name already exists")) {
            option(R.id.tv_rename)
            val edit = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.cedtv_input)
            assertEquals("report", edit.text.toString())
            edit.setText(input)
            clickInDialog(R.id.tv_confirm)
            assertEquals(toast, latestToast())
            assertTrue(file.exists())
        }
        option(R.id.tv_rename)
        // The surrounding spaces are trimmed and ".pdf" is appended, giving renamed.pdf, which is
        // still first in the list.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.cedtv_input).setText("  renamed ")
        clickInDialog(R.id.tv_confirm)
        val renamed = File(PATH_FILE_READER + "renamed.pdf")
        assertTrue(renamed.exists())
        assertEquals(renamed, reader.fileList[0])

        option(R.id.tv_share)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share starts a chooser wrapping an intent whose EXTRA_STREAM is a FileProvider content
        // URI for the file. It is not a file URI.
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.pdf.expert.pro.fileprovider/files/fileReader/renamed.pdf", stream.toString())

        option(R.id.tv_delete)
        // Delete asks for confirmation first. Afterwards only taken.pdf is left in the list.
        clickInDialog(R.id.tv_confirm)
        assertFalse(renamed.exists())
        assertEquals(1, reader.fileList.size)
    }
}
