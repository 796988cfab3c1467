/*
 * Robolectric tests for the ad helpers and for the MediaStore document scan. TestMediaStore
 * answers queries under the authority "media" with four fixed rows. The ad test drives a
 * MainActivity through its whole lifecycle to check three things. The banner slot keeps a single
 * AdView, and adParentList tracks the slot only while the activity lives. showInterstitialAd runs
 * its callback at once when no interstitial is loaded.
 */
package com.melteto.pdfexpert

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.ads.AdView
import com.melteto.pdfexpert.activity.MainActivity
import com.melteto.pdfexpert.utils.FileBean
import com.melteto.pdfexpert.utils.adParentList
import com.melteto.pdfexpert.utils.getDocumentFileListByTypes
import com.melteto.pdfexpert.utils.loadAd
import com.melteto.pdfexpert.utils.mInterstitialAd
import com.melteto.pdfexpert.utils.showInterstitialAd
import com.melteto.pdfexpert.utils.updateAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

/** The device's MediaStore files, as a test gives them, newest first. */
class TestMediaStore : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores projection, selection and sort order, so any type filtering seen in the tests is
     * done by getDocumentFileListByTypes. The rows are already newest first by date_added.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf("_id", "_data", "title", "mime_type", "date_added", "_size")).also { last = it }.apply {
            // 1_572_864 bytes is 1.5 × 1_048_576, expected as 1.50M. date_added 300 is seconds,
            // expected as the time of Date(300_000) ms.
            addRow(arrayOf(1, "/sdcard/a.pdf", "a", "application/pdf", 300L, 1_572_864L))
            addRow(arrayOf(2, "/sdcard/b.docx", "b", "application/msword", 200L, 10L))
            addRow(arrayOf(3, "/sdcard/c.jpg", "c", "image/jpeg", 150L, 10L))
            addRow(arrayOf(4, "/sdcard/d.txt", "d", "text/plain", 100L, 10L))
        }

    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Cursor of the latest query, kept so a test can check it was closed.
         */
        var last: MatrixCursor? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class AdsPublicTest {
    @Test
    fun bannerSlotsHoldOneAdViewAndAMissingInterstitialFallsThrough() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        idle()
        val slot = main.findViewById<LinearLayout>(R.id.adv_banner)
        // Once MainActivity is set up, the slot already holds the AdView as its first child.
        val adView = slot.getChildAt(0) as AdView
        assertEquals("YOUR_BANNER_AD_UNIT_ID", adView.adUnitId)
        // Loading again into a slot that has an AdView must neither add a second view nor replace
        // the first.
        loadAd(slot)
        assertEquals(1, slot.childCount)
        assertSame(adView, slot.getChildAt(0))
        assertTrue(adParentList.contains(slot))
        slot.visibility = View.GONE
        // updateAdView must make every tracked slot visible again, undoing the GONE just set.
        updateAdView()
        assertEquals(View.VISIBLE, slot.visibility)

        var shown = false
        // shown is read right after the call, so with no interstitial loaded the callback must run
        // synchronously.
        showInterstitialAd(main) { shown = true }
        assertTrue(shown)
        idle()
        assertNull(mInterstitialAd)
        // The application creates the app-open manager at start; no load has completed, so its ad
        // is still null.
        assertNotNull(PdfExpertApplication.appOpenManager)
        assertNull(PdfExpertApplication.appOpenManager!!.appOpenAd)
        // After destroy, the slot must be gone from adParentList.
        controller.pause().stop().destroy()
        assertFalse(adParentList.contains(slot))
    }

    @Test
    fun documentsFromMediaStoreByType() {
        // MediaStore content URIs use the authority "media", so getDocumentFileListByTypes reads
        // these rows.
        Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
        // With no types given, c.jpg is dropped and the other three stay in cursor order,
        // including the docx row typed application/msword.
        assertEquals(listOf("/sdcard/a.pdf", "/sdcard/b.docx", "/sdcard/d.txt"), getDocumentFileListByTypes().map { it.filePath })
        assertTrue(TestMediaStore.last!!.isClosed)
        // Picking by extension list keeps only b and d.
        val picked = getDocumentFileListByTypes(arrayListOf("docx", "txt"))
        assertEquals(listOf("b", "d"), picked.map { it.fileName })
        val pdf = getDocumentFileListByTypes(arrayListOf("pdf")).single()
        assertEquals("1.50M", pdf.getFileSizeStr())
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(300_000L)), pdf.getTimeStr())
        // A FileBean with every field null falls back to 0.0M and 无.
        assertEquals("0.0M", FileBean(null, null, null, null, null).getFileSizeStr())
        assertEquals("无", FileBean(null, null, null, null, null).getTimeStr())
    }
}
