/*
 * Robolectric tests of FileManagementActivity, whose radio tabs each show a ReaderFragment listing
 * files from PATH_FILE_MANAGEMENT by type. Refreshes are posted on BusUtils under
 * BUS_TAG_UPDATE_FILE_LIST with a type name. A type refresh reloads the all list and that type's
 * lists, but no list of another type. setUp empties the folder because every test writes into the
 * same one. tearDown resets MainActivity.purchased.
 */
package com.melteto.pdfexpert

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BusUtils
import com.melteto.pdfexpert.activity.FileManagementActivity
import com.melteto.pdfexpert.activity.MainActivity
import com.melteto.pdfexpert.fragment.ReaderFragment
import com.melteto.pdfexpert.utils.BUS_TAG_UPDATE_FILE_LIST
import com.melteto.pdfexpert.utils.PATH_FILE_MANAGEMENT
import com.melteto.pdfexpert.utils.PATH_FILE_READER
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileManagementTest {
    @Before
    fun setUp() {
        File(PATH_FILE_MANAGEMENT).deleteRecursively()
    }

    @After
    fun tearDown() {
        MainActivity.purchased = false
    }

    /**
     * Checks the tab's radio button, lets the switch settle, and returns the list now shown.
     */
    private fun FileManagementActivity.tab(button: Int): ReaderFragment {
        findViewById<RadioButton>(button).isChecked = true
        idle()
        return shown(R.id.fragment_file_management) as ReaderFragment
    }

    private fun names(fragment: ReaderFragment) = fragment.fileList.map { it.name }

    @Test
    fun tabsFilterByTypeAndImportRefreshesThem() {
        for ((i, name) in listOf("a.pdf", "b.doc", "c.docx", "d.xls", "e.xlsx", "f.ppt", "g.pptx", "h.txt").withIndex()) {
            // Modified times of 1_000_000 × (i + 1) ms make h.txt the newest, so the all list runs
            // from h.txt down to a.pdf.
            File(PATH_FILE_MANAGEMENT + name).apply { parentFile.mkdirs(); writeText(name) }.setLastModified(1_000_000L * (i + 1))
        }
        val activity = Robolectric.buildActivity(FileManagementActivity::class.java).setup().get()
        assertEquals("File management", activity.text(R.id.tv_middle))
        val all = activity.shown(R.id.fragment_file_management) as ReaderFragment
        assertEquals(listOf("h.txt", "g.pptx", "f.ppt", "e.xlsx", "d.xls", "c.docx", "b.doc", "a.pdf"), names(all))
        assertEquals(listOf("a.pdf"), names(activity.tab(R.id.rb_pdf)))
        // The Word, Excel and PowerPoint tabs each take both the old and the new extension, newest
        // first.
        assertEquals(listOf("c.docx", "b.doc"), names(activity.tab(R.id.rb_word)))
        assertEquals(listOf("e.xlsx", "d.xls"), names(activity.tab(R.id.rb_excel)))
        assertEquals(listOf("g.pptx", "f.ppt"), names(activity.tab(R.id.rb_ppt)))
        val txt = activity.tab(R.id.rb_txt)
        assertEquals(listOf("h.txt"), names(txt))
        // The only txt is deleted and a txt refresh posted, so the txt tab turns to its visible
        // empty message.
        File(PATH_FILE_MANAGEMENT + "h.txt").delete()
        BusUtils.post(BUS_TAG_UPDATE_FILE_LIST, "txt")
        idle()
        assertEquals("No TXT yet\nClick the top right button to import TXT", txt.requireView().findViewById<TextView>(R.id.tv_no_pdf).text)
        assertEquals(View.VISIBLE, txt.requireView().findViewById<View>(R.id.tv_no_pdf).visibility)

        MainActivity.purchased = true
        grantStorage()
        activity.click(R.id.tv_right)
        clickInDialog(R.id.tv_from_files)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Eight MIME types here, against seven on the convert-to-PDF tab of MainActivity.
        assertEquals(8, pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.size)
        // No h.txt is left in the folder, so the import keeps the plain name, and both the txt tab
        // and the all list show it.
        val picked = File(activity.cacheDir, "in/h.txt").apply { parentFile.mkdirs(); writeText("again") }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        assertEquals(listOf("h.txt"), names(txt))
        assertTrue(names(all).contains("h.txt"))
    }

    @Test
    fun refreshReachesOnlyTheListsOfTheChangedType() {
        val activity = Robolectric.buildActivity(FileManagementActivity::class.java).setup().get()
        val all = activity.shown(R.id.fragment_file_management) as ReaderFragment
        val pdfTab = activity.tab(R.id.rb_pdf)
        val word = activity.tab(R.id.rb_word)
        // MainActivity's ReaderFragment, which lists PATH_FILE_READER, listens on the same bus
        // tag.
        val reader = Robolectric.buildActivity(MainActivity::class.java).setup().get().shown(R.id.fragment_host) as ReaderFragment
        // Both files are written without a refresh, so only a posted refresh can make them appear.
        File(PATH_FILE_MANAGEMENT + "x.pdf").apply { parentFile.mkdirs(); writeText("x") }
        pdf(File(PATH_FILE_READER + "y.pdf"), "y")
        // A word refresh reloads the all list but neither the PDF tab nor MainActivity's reader,
        // and the word tab stays empty with no Word files.
        BusUtils.post(BUS_TAG_UPDATE_FILE_LIST, "word")
        idle()
        assertTrue(names(all).contains("x.pdf"))
        assertFalse(names(pdfTab).contains("x.pdf"))
        assertFalse(names(reader).contains("y.pdf"))
        assertTrue(word.fileList.isEmpty())
        // The pdf refresh then reaches both the PDF tab and the reader list.
        BusUtils.post(BUS_TAG_UPDATE_FILE_LIST, "pdf")
        idle()
        assertEquals(listOf("x.pdf"), names(pdfTab))
        assertTrue(names(reader).contains("y.pdf"))
    }

    @Test
    fun renameAndDeleteReachTheOtherTabs() {
        File(PATH_FILE_MANAGEMENT + "old.pdf").apply { parentFile.mkdirs(); writeText("x") }
        // A file without extension, older than old.pdf, so it is second in the all list and in no
        // type tab.
        File(PATH_FILE_MANAGEMENT + "notes").apply { writeText("x"); setLastModified(1_000) }
        MainActivity.purchased = true
        val activity = Robolectric.buildActivity(FileManagementActivity::class.java).setup().get()
        val all = activity.shown(R.id.fragment_file_management) as ReaderFragment
        // Opens the more menu of a list row and clicks one entry of its popup.
        fun option(tab: ReaderFragment, row: Int, id: Int) {
            tab.requireView().findViewById<RecyclerView>(R.id.rv_reader_pdf).findViewHolderForAdapterPosition(row)!!
                .itemView.findViewById<View>(R.id.iv_more).performClick()
            tab.optionPop.contentView.findViewById<View>(id).performClick()
            idle()
        }
        // Types a new base name without extension and confirms.
        fun rename(tab: ReaderFragment, row: Int, to: String) {
            option(tab, row, R.id.tv_rename)
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.cedtv_input).setText(to)
            clickInDialog(R.id.tv_confirm)
        }
        val pdfTab = activity.tab(R.id.rb_pdf)
        // Renaming in the PDF tab keeps the .pdf extension, and the all list follows.
        rename(pdfTab, 0, "new")
        assertEquals(listOf("new.pdf", "notes"), names(all))
        assertEquals(listOf("new.pdf"), names(pdfTab))

        // Back to the all tab before working on its rows.
        activity.tab(R.id.rb_all)
        // A file without extension stays without one after renaming.
        rename(all, 1, "memo")
        assertEquals(listOf("new.pdf", "memo"), names(all))
        // Deleting from the all list empties the PDF tab as well.
        option(all, 0, R.id.tv_delete)
        clickInDialog(R.id.tv_confirm)
        assertEquals(listOf("memo"), names(all))
        assertTrue(pdfTab.fileList.isEmpty())
    }
}
