/*
 * Drives MainActivity's reader screen under Robolectric. The first test seeds the reader folder
 * and checks which files the fragment lists and in what order. It then takes the add button
 * through the sell page and the PDF picker to the copied file. The second test checks the views
 * shown when the folder is empty. MainActivity.purchased is a static flag, so tearDown resets it
 * after each test so that the next test starts unpaid.
 */
package com.melteto.pdfexpert

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.melteto.pdfexpert.activity.DocumentActivity
import com.melteto.pdfexpert.activity.MainActivity
import com.melteto.pdfexpert.activity.SellActivity
import com.melteto.pdfexpert.fragment.ReaderFragment
import com.melteto.pdfexpert.utils.PATH_FILE_READER
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @After
    fun tearDown() {
        MainActivity.purchased = false
    }

    @Test
    fun readerListsItsPdfsAndAddsAPickedOne() {
        // Clearing the folder first means the list depends only on the files created below.
        File(PATH_FILE_READER).deleteRecursively()
        val old = pdf(File(PATH_FILE_READER + "report.pdf"), "old").apply { setLastModified(1_000_000) }
        val new = pdf(File(PATH_FILE_READER + "new.pdf"), "new").apply { setLastModified(2_000_000) }
        File(PATH_FILE_READER + "note.txt").writeText("not listed")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reader = main.shown(R.id.fragment_host) as ReaderFragment
        assertEquals(listOf(new, old), reader.fileList)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_no_pdf).visibility)

        // While unpaid, the add button opens SellActivity instead of the picker.
        main.click(R.id.iv_reader_add)
        assertEquals(SellActivity::class.java.name, main.startedClass())

        MainActivity.purchased = true
        grantStorage()
        // With the purchase flag set and storage granted, the same click starts an
        // ACTION_OPEN_DOCUMENT picker limited to application/pdf.
        main.click(R.id.iv_reader_add)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        assertArrayEquals(arrayOf("application/pdf"), pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val picked = pdf(File(main.cacheDir, "picked/report.pdf"), "picked")
        // Feeds the picked file's URI back as the picker result. idle() then lets the copy and the
        // follow-up navigation run before the checks.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        // The picked file is also named report.pdf, which already exists, so the copy gets the "
        // (1)" suffix. That matches getNewDestPath in RulesTest.
        val copy = File(PATH_FILE_READER + "report (1).pdf")
        assertEquals(picked.readBytes().toList(), copy.readBytes().toList())
        val shown = shadowOf(main).nextStartedActivity
        assertEquals(DocumentActivity::class.java.name, shown.component!!.className)
        assertEquals(copy, shown.getSerializableExtra("file"))
        // Three entries: the two seeded PDFs plus the copy.
        assertEquals(3, reader.fileList.size)
    }

    @Test
    fun emptyReaderSaysSo() {
        File(PATH_FILE_READER).deleteRecursively()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no PDFs, the empty-state text is visible, the list is gone and the banner is
        // visible.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_no_pdf).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.rv_reader_pdf).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.adv_banner).visibility)
    }
}
