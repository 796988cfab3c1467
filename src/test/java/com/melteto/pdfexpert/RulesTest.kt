/*
 * Checks utility rules away from any screen. It covers when HttpCallBack hands a body to its
 * callback, and that createTasks gives up with the server's message when the API key is wrong. It
 * also covers how getNewDestPath picks a free name and how file extensions map to type strings.
 */
package com.melteto.pdfexpert

import com.belnorex.bible.utils.HttpCallBack
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.model.Response
import com.melteto.pdfexpert.bean.HttpResponseBean
import com.melteto.pdfexpert.server.ConversionApiServer
import com.melteto.pdfexpert.utils.PATH_FILE_MANAGEMENT
import com.melteto.pdfexpert.utils.createTasks
import com.melteto.pdfexpert.utils.getDocumentFileType
import com.melteto.pdfexpert.utils.getFileType2
import com.melteto.pdfexpert.utils.getNewDestPath
import com.melteto.pdfexpert.utils.getSimpleName
import com.melteto.pdfexpert.utils.hostUrl
import com.melteto.pdfexpert.utils.keyStr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * HttpCallBack parses response bodies with this type, so data arrives as a String.
     */
    private val type = object : TypeToken<HttpResponseBean<String>>() {}.type

    /**
     * got starts as "none" so that a callback that never fires can be told apart from one that
     * delivers null. idle() lets delivery that was posted to the main looper run.
     */
    private fun answer(call: (HttpCallBack<String>) -> Unit): String? {
        var got: String? = "none"
        call(HttpCallBack({ got = it }, type))
        idle()
        return got
    }

    @Test
    fun httpCallBackSucceedsOnStatusCodeZeroOrStatus200Only() {
        // A code of 0 counts as success even with status 500, and status 200 with no code succeeds
        // too. Any other pair yields null and toasts the message. A null body or a transport error
        // also yields null.
        assertEquals("a", answer { it.onSuccess(Response(HttpResponseBean(0, 500, "a", null))) })
        assertEquals("b", answer { it.onSuccess(Response(HttpResponseBean(null, 200, "b", null))) })
        assertNull(answer { it.onSuccess(Response(HttpResponseBean(1, 401, "c", "denied"))) })
        assertEquals("denied", latestToast())
        assertNull(answer { it.onSuccess(Response(null)) })
        assertNull(answer { it.onError(Response(null, IOException("offline"))) })
    }

    @Test
    fun wrongApiKeyIsRefusedWithTheServersMessage() {
        ConversionApiServer.pointAppHere()
        hostUrl = ConversionApiServer.start()
        keyStr = "wrong"
        var task: String? = "none"
        createTasks(pdf(File(PATH_FILE_MANAGEMENT + "a.pdf"), "a"), "txt") { task = it }
        // createTasks answers from a background request, so the main looper is pumped until the
        // callback replaces "none".
        idleUntil { task != "none" }
        assertNull(task)
        assertEquals("invalid X-API-KEY", latestToast())
    }

    @Test
    fun newDestPathTakesTheFirstFreeName() {
        val dir = File(PATH_FILE_MANAGEMENT, "names").apply { mkdirs() }
        assertEquals("$dir/a.pdf", getNewDestPath("$dir/a.pdf"))
        File(dir, "a.pdf").writeText("a")
        assertEquals("$dir/a (1).pdf", getNewDestPath("$dir/a.pdf"))
        File(dir, "a (1).pdf").writeText("a")
        File(dir, "a (3).pdf").writeText("a")
        // a (3) exists but a (2) is free, so the first free number is taken, not the highest plus
        // one.
        assertEquals("$dir/a (2).pdf", getNewDestPath("$dir/a.pdf"))
        File(dir, "notes").writeText("n")
        // A name without an extension gets the suffix at its end.
        assertEquals("$dir/notes (1)", getNewDestPath("$dir/notes"))
    }

    @Test
    fun typesComeFromTheExtension() {
        assertEquals("docx", getDocumentFileType("/x/a.docx"))
        assertEquals("doc", getDocumentFileType("/x/a.doc"))
        // Only lowercase doc and docx are recognised. Upper case and any other extension give "".
        assertEquals("", getDocumentFileType("/x/A.PDF"))
        assertEquals("", getDocumentFileType("/x/a.png"))
        // null and "" both map to "", as does any extension not listed here.
        val groups = listOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", null, "").map { getFileType2(it) }
        assertEquals(listOf("word", "word", "excel", "excel", "ppt", "ppt", "pdf", "txt", "", ""), groups)
        // Only the last extension is removed.
        assertEquals("report.v2", getSimpleName("report.v2.pdf"))
    }
}
