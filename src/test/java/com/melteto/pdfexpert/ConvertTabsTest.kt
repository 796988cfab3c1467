/*
 * Robolectric tests for the two conversion tabs of MainActivity and for the help screen about
 * sending from other apps. Each tab's import button opens a source dialog. Without a purchase, the
 * WeChat choice leads to SellActivity. Once purchased, "From files" opens the system picker with
 * MIME types that depend on the tab. A picked file of the right kind is copied into
 * PATH_FILE_MANAGEMENT under a free name and opened in DocumentActivity for converting. A file of
 * the wrong kind opens nothing.
 */
package com.melteto.pdfexpert

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melteto.pdfexpert.activity.DocumentActivity
import com.melteto.pdfexpert.activity.FileManagementActivity
import com.melteto.pdfexpert.activity.FromOtherAppDescribeActivity
import com.melteto.pdfexpert.activity.MainActivity
import com.melteto.pdfexpert.activity.SellActivity
import com.melteto.pdfexpert.utils.PATH_FILE_MANAGEMENT
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConvertTabsTest {
    @After
    fun tearDown() {
        MainActivity.purchased = false
    }

    /**
     * Each call builds a fresh MainActivity and selects the given bottom tab before returning it.
     */
    private fun tab(id: Int) = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.findViewById<BottomNavigationView>(R.id.bnv_main).selectedItemId = id
        idle()
    }

    /** Picks the file from the import dialog's "From files" and returns the picker's MIME types. */
    private fun import(main: MainActivity, button: Int, picked: File): List<String> {
        main.click(button)
        clickInDialog(R.id.tv_from_files)
        // The picker start is taken from the shadow and answered with RESULT_OK and the picked
        // file's URI, as the system picker would answer.
        val pick = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        return pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList()
    }

    @Test
    fun pdfConvertTabImportsAPdfForConverting() {
        val main = tab(R.id.pdfConvertFragment)
        main.click(R.id.tv_files_management)
        assertEquals(FileManagementActivity::class.java.name, main.startedClass())
        main.click(R.id.tv_select_pdf)
        clickInDialog(R.id.tv_from_wechat)
        assertEquals(SellActivity::class.java.name, main.startedClass())

        // Purchased and with storage granted, the WeChat choice opens the help screen instead of
        // the sell page.
        MainActivity.purchased = true
        grantStorage()
        main.click(R.id.tv_select_pdf)
        clickInDialog(R.id.tv_from_wechat)
        assertEquals(FromOtherAppDescribeActivity::class.java.name, main.startedClass())
        // An existing book.pdf makes the copy take the next free name, book (1).pdf.
        pdf(File(PATH_FILE_MANAGEMENT + "book.pdf"), "older")
        val types = import(main, R.id.tv_select_pdf, pdf(File(main.cacheDir, "in/book.pdf"), "book"))
        assertEquals(listOf("application/pdf"), types)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(DocumentActivity::class.java.name, open.component!!.className)
        assertEquals(File(PATH_FILE_MANAGEMENT + "book (1).pdf"), open.getSerializableExtra("file"))
        assertTrue(open.getBooleanExtra("isConvert", false))

        import(main, R.id.tv_select_pdf, File(main.cacheDir, "in/notes.txt").apply { writeText("x") })
        // A txt picked on the PDF tab is refused: nothing is started.
        assertNull(main.startedClass())
    }

    @Test
    fun convertToPdfTabImportsOfficeAndTextFiles() {
        MainActivity.purchased = true
        grantStorage()
        val main = tab(R.id.convertPdfFragment)
        // Same clash as with the PDF, so the imported text is saved as notes (1).txt.
        File(PATH_FILE_MANAGEMENT + "notes.txt").apply { parentFile.mkdirs(); writeText("older") }
        val types = import(main, R.id.tv_select_files, File(main.cacheDir, "in/notes.txt").apply { parentFile.mkdirs(); writeText("x") })
        // Seven types here, text/plain among them and PDF not.
        assertEquals(7, types.size)
        assertFalse(types.contains("application/pdf"))
        assertTrue(types.contains("text/plain"))
        val open = shadowOf(main).nextStartedActivity
        assertEquals(File(PATH_FILE_MANAGEMENT + "notes (1).txt"), open.getSerializableExtra("file"))

        import(main, R.id.tv_select_files, pdf(File(main.cacheDir, "in/paper.pdf"), "paper"))
        // A PDF picked on this tab starts nothing and is not copied.
        assertNull(main.startedClass())
        assertFalse(File(PATH_FILE_MANAGEMENT + "paper.pdf").exists())
    }

    @Test
    fun fromOtherAppsScreenTellsHowAndGoesBack() {
        val describe = Robolectric.buildActivity(FromOtherAppDescribeActivity::class.java).setup().get()
        // The middle text is the title set from R.string.from_other_app_title.
        assertEquals("Import from other apps", describe.text(R.id.tv_middle))
        describe.click(R.id.tv_left)
        assertTrue(describe.isFinishing)
    }
}
