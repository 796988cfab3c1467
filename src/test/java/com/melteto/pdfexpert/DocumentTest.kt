/*
 * Robolectric tests of DocumentActivity. They cover converting through the conversion API into
 * PATH_FILE_MANAGEMENT, the purchase gate, receiving documents from other apps, and showing a
 * picture. setUp runs ConversionApiServer.pointAppHere, empties the management folder and sets the
 * purchase flag. tearDown clears the flag, since the folder and the static flag outlive a single
 * test. Conversion finishes asynchronously, so tests wait with idleUntil for a visible outcome:
 * either FileManagementActivity being started or a toast.
 */
package com.melteto.pdfexpert

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.melteto.pdfexpert.activity.DocumentActivity
import com.melteto.pdfexpert.activity.FileManagementActivity
import com.melteto.pdfexpert.activity.MainActivity
import com.melteto.pdfexpert.activity.SellActivity
import com.melteto.pdfexpert.fragment.ReaderFragment
import com.melteto.pdfexpert.server.ConversionApiServer
import com.melteto.pdfexpert.utils.PATH_FILE_MANAGEMENT
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentTest {
    @Before
    fun setUp() {
        ConversionApiServer.pointAppHere()
        File(PATH_FILE_MANAGEMENT).deleteRecursively()
        MainActivity.purchased = true
    }

    @After
    fun tearDown() {
        MainActivity.purchased = false
    }

    /**
     * Sends the same extras as the import flow: the file as a Serializable and isConvert.
     */
    private fun open(file: File) = Robolectric.buildActivity(
        DocumentActivity::class.java, Intent().putExtra("file", file).putExtra("isConvert", true)
    ).setup().get()

    /**
     * Peeks instead of taking, so idleUntil can poll many times without consuming the start; a
     * finished conversion opens FileManagementActivity.
     */
    private fun convertedTo(activity: DocumentActivity): Boolean {
        val next = shadowOf(activity).peekNextStartedActivity()
        return next?.component?.className == FileManagementActivity::class.java.name
    }

    @Test
    fun pdfConvertsToWordIntoFileManagement() {
        // Built first so its list already exists to receive the refresh posted after the
        // conversion.
        val management = Robolectric.buildActivity(FileManagementActivity::class.java).setup().get()
        val activity = open(pdf(File(PATH_FILE_MANAGEMENT + "notes.pdf"), "First line", "Second line"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_bottom).visibility)
        activity.click(R.id.tv_convert)
        // The convert button opens a chooser of targets; tv_word picks Word.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_word).performClick()
        idleUntil { convertedTo(activity) }
        val word = File(PATH_FILE_MANAGEMENT + "notes.docx")
        val text = XWPFWordExtractor(XWPFDocument(word.inputStream())).text
        // Each line of the PDF comes out as its own line of docx text.
        assertEquals(listOf("First line", "Second line"), text.trim().lines())
        assertTrue(activity.isFinishing)
        // the open file management list got the bus's refresh
        val all = management.supportFragmentManager.findFragmentById(R.id.fragment_file_management)!!
            .childFragmentManager.fragments[0] as ReaderFragment
        assertTrue(all.fileList.contains(word))
    }

    @Test
    fun txtConvertsToPdf() {
        val txt = File(PATH_FILE_MANAGEMENT + "memo.txt").apply { parentFile.mkdirs(); writeText("Hello memo") }
        val activity = open(txt)
        // No chooser is clicked for the txt, so the convert button alone leads to the PDF.
        activity.click(R.id.tv_convert)
        idleUntil { convertedTo(activity) }
        val text = Loader.loadPDF(File(PATH_FILE_MANAGEMENT + "memo.pdf")).use { PDFTextStripper().getText(it) }
        assertEquals("Hello memo", text.trim())
    }

    @Test
    fun failedConversionSaysConvertFail() {
        // Text under a .pdf name, so the conversion has to fail.
        val broken = File(PATH_FILE_MANAGEMENT + "broken.pdf").apply { parentFile.mkdirs(); writeText("not a pdf") }
        val activity = open(broken)
        activity.click(R.id.tv_convert)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_txt).performClick()
        // The failure must show the toast convert fail, close the loading dialog and leave no
        // output file.
        idleUntil { latestToast() == "convert fail" }
        assertFalse(activity.loadingDialog.isShowing)
        assertFalse(File(PATH_FILE_MANAGEMENT + "broken.txt").exists())
    }

    @Test
    fun convertIsGatedByThePurchase() {
        // Overrides the purchase flag from setUp for this test only.
        MainActivity.purchased = false
        val activity = open(pdf(File(PATH_FILE_MANAGEMENT + "a.pdf"), "x"))
        // Counting ConversionApiServer's tasks before and after shows that the unpaid click sends
        // no conversion and opens SellActivity instead.
        val tasks = ConversionApiServer.tasks.size
        activity.click(R.id.tv_convert)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_word).performClick()
        idle()
        assertEquals(SellActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(tasks, ConversionApiServer.tasks.size)
    }

    @Test
    fun openWithCopiesTheDocumentAndRefusesTheAppsOwnFiles() {
        // A file outside the app's storage, received through ACTION_VIEW.
        val outside = pdf(File(System.getProperty("java.io.tmpdir"), "shared.pdf"), "shared")
        // Name clash, so the received copy must become shared (1).pdf with the same content, and
        // that name is the title.
        pdf(File(PATH_FILE_MANAGEMENT + "shared.pdf"), "older")
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(outside), "application/pdf")
        val controller = Robolectric.buildActivity(DocumentActivity::class.java, view).setup()
        val activity = controller.get()
        assertEquals(File(PATH_FILE_MANAGEMENT + "shared (1).pdf"), activity.file)
        assertEquals(outside.readText(), activity.file!!.readText())
        assertEquals("shared (1).pdf", activity.text(R.id.tv_middle))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_bottom).visibility)

        // a document sent while the screen is on top reaches onNewIntent, not a second screen
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, activity.packageManager.getActivityInfo(activity.componentName, 0).launchMode)
        // No clash for next.pdf, so it keeps its name, and the same activity object now holds it.
        controller.newIntent(Intent(view).setDataAndType(Uri.fromFile(pdf(File(outside.parent, "next.pdf"), "next")), "application/pdf"))
        assertEquals(File(PATH_FILE_MANAGEMENT + "next.pdf"), activity.file)
        assertEquals("next.pdf", activity.text(R.id.tv_middle))

        // A file from the app's own data directory, sent with ACTION_SEND and EXTRA_STREAM, is not
        // copied and leaves file null.
        val own = pdf(File(activity.applicationInfo.dataDir, "own.pdf"), "own")
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own))
        val refused = Robolectric.buildActivity(DocumentActivity::class.java, send).setup().get()
        assertNull(refused.file)
        assertFalse(File(PATH_FILE_MANAGEMENT + "own.pdf").exists())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun showsAPicture() {
        // NATIVE graphics mode makes the PNG really encode and decode, so the shown bitmap keeps
        // its 40-pixel width.
        val png = File(PATH_FILE_MANAGEMENT + "photo.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = Robolectric.buildActivity(DocumentActivity::class.java, Intent().putExtra("file", png)).setup().get()
        val body = activity.findViewById<LinearLayout>(R.id.ll_body)
        // The picture sits in an ImageView inside a NestedScrollView that is the last child of
        // ll_body.
        val image = (body.getChildAt(body.childCount - 1) as NestedScrollView).getChildAt(0) as ImageView
        assertEquals(40, (image.drawable as BitmapDrawable).bitmap.width)
    }
}
