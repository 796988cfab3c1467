/*
 * Displays one local file, either an image or a PDF, and can send it through a remote conversion
 * and save the result. The file arrives as a File extra from startActivity. When that extra is
 * missing, it arrives as a URI in another app's VIEW or SEND intent and is copied into
 * PATH_FILE_MANAGEMENT before showFile renders it. A conversion runs as a chain: doConvert creates
 * a task, and getTaskUrlPoll re-queries it every two seconds until it yields a URL. The result is
 * then downloaded, copied next to the managed files, announced with BUS_TAG_UPDATE_FILE_LIST, and
 * FileManagementActivity opens. The loading dialog and its tv_toast text are shared by every step
 * of that chain, and each ending branch dismisses the dialog.
 */
package com.melteto.pdfexpert.activity

import android.app.Activity
import android.app.Dialog
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.joanzapata.pdfview.PDFView
import com.melteto.pdfexpert.R
import com.melteto.pdfexpert.utils.BUS_TAG_UPDATE_FILE_LIST
import com.melteto.pdfexpert.utils.PATH_FILE_MANAGEMENT
import com.melteto.pdfexpert.utils.StringUtil
import com.melteto.pdfexpert.utils.createTasks
import com.melteto.pdfexpert.utils.downloadFile
import com.melteto.pdfexpert.utils.getDocumentFileType
import com.melteto.pdfexpert.utils.getFileFromUri
import com.melteto.pdfexpert.utils.getFileType2
import com.melteto.pdfexpert.utils.getNewDestPath
import com.melteto.pdfexpert.utils.getSimpleName
import com.melteto.pdfexpert.utils.getTaskUrl
import com.melteto.pdfexpert.utils.isPurchased
import com.melteto.pdfexpert.utils.shareFile
import com.melteto.pdfexpert.view.getLoadingDialog
import com.melteto.pdfexpert.view.getSelectModeDialog

import java.io.File
import java.io.Serializable

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DocumentActivity : AppCompatActivity() {

    /**
     * The file on screen; it stays null until an intent supplies one, and doConvert and showFile
     * assert that it is set.
     */
    var file: File? = null
    /**
     * Decides whether showFile reveals ll_bottom; it is forced to true for files received from
     * other apps.
     */
    var isConvert = false
    // Polls of a conversion stop with the screen.
    private val pollScope = MainScope()
    /**
     * Created in onCreate before any conversion can start; toastTextView is the text line inside
     * it, rewritten at each poll and download step.
     */
    lateinit var loadingDialog: Dialog
    lateinit var toastTextView: TextView

    companion object {
        /**
         * isConvert is boxed as a Serializable extra and read back with getBooleanExtra, which
         * defaults to false.
         */
        fun startActivity(activity: Activity, file: File, isConvert: Boolean? = false) {
            activity.startActivity(
                Intent(activity, DocumentActivity::class.java).putExtra(
                    "file",
                    file
                ).putExtra("isConvert", isConvert as Serializable?)
            )
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BusUtils.register(this)
        setContentView(R.layout.activity_document)

        BarUtils.setStatusBarLightMode(this, true)
        BarUtils.transparentStatusBar(this)
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById<View>(R.id.ll_top_bar).findViewById<RelativeLayout>(R.id.rl_top_bar))

        loadingDialog = getLoadingDialog(this, null, false, false, -1F)
        toastTextView = loadingDialog.findViewById(R.id.tv_toast)

        // A missing "file" extra is the sign that another app opened the activity rather than
        // startActivity.
        file = if (intent.getSerializableExtra("file") != null) {
            intent.getSerializableExtra("file") as File
        } else {
            null
        }
        isConvert = intent.getBooleanExtra("isConvert", false)

        // Received files always get the bottom bar; otherwise the caller's isConvert flag decides.
        if (file == null) {
            isConvert = true
            receiveActionSend(intent)
        } else {
            showFile()
        }

        setListener()
    }

    /**
     * Set listener.
     */
    private fun setListener() {
        findViewById<View>(R.id.ll_top_bar).findViewById<TextView>(R.id.tv_left).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tv_convert).setOnClickListener {
            // Clicks do nothing until a file is loaded, which is what lets doConvert assume file
            // is non-null.
            file?.let {
                if (getDocumentFileType(it.path) == "pdf") { // 若当前操作pdf，则弹出目标格式选择框
                    getSelectModeDialog(this) {
                        doConvert(it)
                    }.show()
                } else {
                    // Any non-PDF source, images included, can only be converted to PDF.
                    doConvert("pdf")
                }
            }
        }

        findViewById<TextView>(R.id.tv_share).setOnClickListener {
            file?.let { it1 -> shareFile(this, it1) }
        }
    }

    /**
     * Do file format convert.
     */
    fun doConvert(format: String) {
        // Without a purchase the call returns silently, before the dialog is shown.
        if (!isPurchased(this)) {
            return
        }
        loadingDialog.show()

        // A null or empty task id means no task was created, so the dialog closes at once;
        // otherwise the progress text resets and polling starts.
        createTasks(file!!, format) {
            if (it.isNullOrEmpty()) {
                loadingDialog.dismiss()
                ToastUtils.showShort("convert fail")
            } else {
                toastTextView.text = "converting 0%"
                getTaskUrlPoll(it)
            }
        }
    }

    /**
     * Query progress of task
     */
    fun getTaskUrlPoll(taskId: String) {
        // State 0 or above 1 counts as still running, shows urlOrProgress as a percentage and
        // schedules one more query after 2000 ms on pollScope. State 1 with a non-empty value
        // means urlOrProgress is the result URL. Every other case, such as a negative state or
        // state 1 without a URL, ends as a failure. Each query schedules at most one follow-up, so
        // one chain runs per conversion.
        getTaskUrl(taskId) { state, urlOrProgress ->
            if (state > 1 || state == 0) {
                toastTextView.text = "converting $urlOrProgress%"
                pollScope.launch {
                    delay(2000)
                    getTaskUrlPoll(taskId)
                }
            } else if (state == 1 && !urlOrProgress.isNullOrEmpty()) {
                toastTextView.text = "downloading 0%"
                // While progress is at most 1 it is a fraction, so 0.42 is shown as
                // toTwoDec(42.0). A value above 1 signals the end, where a null file means the
                // download failed.
                downloadFile(urlOrProgress) { progress, file ->
                    if (progress <= 1) {
                        toastTextView.text = "downloading ${StringUtil.toTwoDec(progress * 100F)}%"
                    } else if (file != null) {
                        loadingDialog.dismiss()

                        val fileType = getDocumentFileType(file.path)
                        // The saved name joins the source file's simple name with the downloaded
                        // file's type, so the name comes from the outer file property, not the
                        // download.
                        val fileNameSimple = getSimpleName(this@DocumentActivity.file!!.name)
                        val newPath =
                            getNewDestPath(PATH_FILE_MANAGEMENT + fileNameSimple + "." + fileType)
                        // Only a successful copy notifies list listeners through the bus, with the
                        // category from getFileType2, and leaves this screen for the file list.
                        if (FileUtils.copy(file, File(newPath))) {
                            BusUtils.post(BUS_TAG_UPDATE_FILE_LIST, getFileType2(fileType))

                            ToastUtils.showShort("convert success")
                            startActivity(
                                Intent(
                                    this@DocumentActivity,
                                    FileManagementActivity::class.java
                                )
                            )
                            finish()
                        } else {
                            ToastUtils.showShort("save fail")
                        }
                    } else {
                        loadingDialog.dismiss()
                        ToastUtils.showShort("download fail")
                    }
                }
            } else {
                loadingDialog.dismiss()
                ToastUtils.showShort("convert fail")
            }
        }
    }

    /**
     * An activity that is already running receives later shares here; isConvert keeps its current
     * value.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            receiveActionSend(intent)
        }
    }

    /**
     * Show file
     */
    private fun showFile() {
        findViewById<View>(R.id.ll_top_bar).findViewById<TextView>(R.id.tv_middle).text =
            file?.name

        // An empty document type is treated as an image and decoded into a bitmap inside a new
        // scroll view added to ll_body. A PDF goes to the PDFView, and any other type shows only
        // the title.
        if (getDocumentFileType(file!!.path).isNullOrEmpty()) {
            val imageView = ImageView(this@DocumentActivity)
            imageView.adjustViewBounds = true
            imageView.layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            imageView.setImageBitmap(ImageUtils.getBitmap(file))

            val scrollView = NestedScrollView(this@DocumentActivity)
            scrollView.layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            scrollView.addView(imageView)

            findViewById<PDFView>(R.id.pdf_body).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_body).addView(scrollView)
        } else if (getDocumentFileType(file!!.path) == "pdf") {
            findViewById<PDFView>(R.id.pdf_body).visibility = View.VISIBLE
            findViewById<PDFView>(R.id.pdf_body).apply {
                fromFile(file)
                    .defaultPage(1)
                    .showMinimap(true)
                    .swipeVertical(true)
                    .enableSwipe(true)
                    .load()
            }
        }

        if (isConvert) {
            findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.VISIBLE
        }
    }

    /**
     * Receive file from other app
     */
    private fun receiveActionSend(intent: Intent) {
        val action = intent.action
        // Intents without a MIME type, or with actions other than VIEW and SEND, are ignored.
        if (intent.type != null) {
            if (action == Intent.ACTION_VIEW || action == Intent.ACTION_SEND) {
                // ACTION_VIEW carries the file in data and ACTION_SEND in EXTRA_STREAM; the data
                // URI wins when both are present.
                var uri: Uri? = intent.data ?: intent.getParcelableExtra(Intent.EXTRA_STREAM)

                val file = getFileFromUri(Utils.getApp(), uri)

                if (file != null && uri?.scheme == ContentResolver.SCHEME_FILE && isInAppDataDir(file)) {
                    return
                }

                // Directories and unresolved URIs are skipped; a file is copied into
                // PATH_FILE_MANAGEMENT, and the copy, not the original, becomes the shown file.
                if (file?.isFile == true) {
                    val path = getNewDestPath(PATH_FILE_MANAGEMENT + file.name)
                    FileUtils.copy(file.path, path)
                    this.file = File(path)
                    showFile()
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     */
    private fun isInAppDataDir(file: File): Boolean {
        val dataDir = File(applicationInfo.dataDir).canonicalPath
        val path = file.canonicalPath
        // The separator suffix stops a sibling such as /data/data/app2 from matching a data dir of
        // /data/data/app, while the equality case covers the directory itself.
        return path == dataDir || path.startsWith(dataDir + File.separator)
    }

    override fun onDestroy() {
        super.onDestroy()
        BusUtils.unregister(this)
        // Cancelling the scope stops any pending two-second delay, so no delayed poll runs after
        // the screen is gone.
        pollScope.cancel()
    }
}
